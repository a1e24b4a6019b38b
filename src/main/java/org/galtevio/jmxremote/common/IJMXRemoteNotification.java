package org.galtevio.jmxremote.common;

import javax.management.ObjectName;

/**
 * define common props for remote notifications
 * 
 */
public interface IJMXRemoteNotification {
	ObjectName getSource();
	
	/**
	 * This id is what JMXRemoteNotificationFilter compares to deliver each notification.
	 */
	String getClientId();
	
	long getSequenceNumber();
}
