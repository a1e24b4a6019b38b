/*
 * Invocation handler that forwards each proxy call reflectively to one RemoteDynamicMBean.
 */
package org.galtevio.jmxremote.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.JMRuntimeException;

public class RemoteMBeanInvocationHandler implements InvocationHandler {
	RemoteDynamicMBean inst;
	public RemoteMBeanInvocationHandler(RemoteDynamicMBean inst) {
		this.inst = inst;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {									
			return method.invoke(inst, args);
		}
	    catch (InvocationTargetException e) {
	        // Rethrows the target's own exception, so callers never see InvocationTargetException.
	        throw e.getCause();
	    }
	    catch (Exception e) {
	    	// Other reflection failures become JMRuntimeException holding only the message text.
	    	throw new JMRuntimeException(e.toString());
	    }
	}
}
