/*
 * Static helpers for the standard MBeanServerDelegate name, an unchecked JMX failure, and Java
 * serialization of objects to bytes and to Base64 text. The string forms wrap the byte forms, so
 * deserializeFromStr reverses serialize2Str. A failure in either direction becomes a
 * RuntimeException that keeps its cause.
 */
package org.galtevio.jmxremote.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import javax.management.JMRuntimeException;
import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;

/**
 * helpers shared by the jmxremote and jmxproxy classes
 * 
 */
public class JMXRemoteUtil {

	public static ObjectName getMBeanServerDelegateObjectName() {
		return MBeanServerDelegate.DELEGATE_NAME;
	}

	/**
	 * always throws; unchecked, so callers without a throws clause can use it
	 */
	public static void throwJMException(String message, Throwable cause) {
		// The message ends with the cause's toString after a colon, for example "load failed:
		// java.io.IOException: x".
		JMRuntimeException e = new JMRuntimeException(message + ": " + cause);
		// initCause keeps the cause's own stack trace, which the message text alone would lose.
		e.initCause(cause);
		throw e;
	}

	public static byte[] serialize(Object obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			// Closing flushes the ObjectOutputStream's buffer, so taking the bytes before this
			// could miss written data.
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("Error when serialize " + obj, e);
		}
	}

	public static Object deserialize(byte[] data) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Error when deserialize", e);
		}
	}

	public static String serialize2Str(Object obj) {
		return Base64.getEncoder().encodeToString(serialize(obj));
	}

	public static Object deserializeFromStr(String str) {
		return deserialize(Base64.getDecoder().decode(str));
	}
}
