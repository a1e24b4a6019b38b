/*
 * Notification contract exposing an operation name, its arguments and their type signature.
 */
package org.galtevio.jmxremote.common;

public interface IDoOperNotification extends IJMXRemoteNotification {
	String getOpName();
	
	Object[] getParams();
	
	String[] getSignature();
}
