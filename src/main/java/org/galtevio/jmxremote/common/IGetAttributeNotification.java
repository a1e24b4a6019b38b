/*
 * Notification contract carrying the name of a single attribute to read.
 */
package org.galtevio.jmxremote.common;

public interface IGetAttributeNotification extends IJMXRemoteNotification {
	String getAttr();
}
