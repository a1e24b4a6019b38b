/*
 * Notification contract carrying a list of attributes as a JMX AttributeList.
 */
package org.galtevio.jmxremote.common;

import javax.management.AttributeList;

public interface ISetAttributesNotification extends IJMXRemoteNotification {
	AttributeList getAttrs();
}
