/*
 * Identifies an operation by its name plus its ordered parameter type names. A key can be built
 * from explicit values, a reflected Method or an MBeanOperationInfo, and keys from different
 * sources compare equal when the name and every type name match in order.
 */
package org.galtevio.jmxremote.common;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * 用于标识一个方法，由方法名称和参数类型列表组成
 *
 */
public class OpKey {
	String opName;
	String[] signature;
	
	public OpKey(String opName, String[] signature) {
		super();
		this.opName = opName;
		this.signature = signature;
	}
	
	public OpKey(Method m) {
		super();
		opName = m.getName();
		Class<?>[] paramTypes = m.getParameterTypes();
		// For foo(int, String) this yields {"int", "java.lang.String"}, since each entry comes
		// from Class.getName.
		signature = new String[paramTypes.length];
		int i = 0;
		for (Class<?> param : paramTypes) {
			signature[i++] = param.getName();
		}
	}
	
	public OpKey(MBeanOperationInfo info) {
		super();
		opName = info.getName();
		MBeanParameterInfo[] params = info.getSignature();
		signature = new String[params.length];
		int i = 0;
		for (MBeanParameterInfo param : params) {
			signature[i++] = param.getType();
		}
	}

	public String getOpName() {
		return opName;
	}

	public String[] getSignature() {
		return signature;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj instanceof OpKey) {
			OpKey opKey = (OpKey)obj;
			if (opName.equals(opKey.getOpName()) &&
					Arrays.equals(signature, opKey.getSignature())) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes only the name, so overloads of one operation share a hash; equals still tells
		// them apart by signature, which keeps the two methods consistent.
		return opName.hashCode();
	}
}
