/*
 * Notification contract carrying one attribute name and the value to set it to.
 */
package org.galtevio.jmxremote.common;

public interface ISetAttributeNotification extends IJMXRemoteNotification {
	String getAttr();
	
	Object getValue();
}
