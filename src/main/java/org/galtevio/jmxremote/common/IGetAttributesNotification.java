/*
 * Notification contract carrying an array of attribute names to read.
 */
package org.galtevio.jmxremote.common;

public interface IGetAttributesNotification extends IJMXRemoteNotification {
	String[] getAttrs();
}
