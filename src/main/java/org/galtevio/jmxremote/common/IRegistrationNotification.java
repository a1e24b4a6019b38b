/*
 * Notification contract carrying an untyped payload alongside the common notification properties.
 */
package org.galtevio.jmxremote.common;

public interface IRegistrationNotification extends IJMXRemoteNotification {
	Object getPayload();
}
