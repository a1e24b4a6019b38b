/*
 * Combines the standard dynamic MBean, registration, persistence and emitter interfaces, and adds
 * a way to send a notification directly.
 */
package org.galtevio.jmxremote.server;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.PersistentMBean;

public interface IRemoteDynamicMBean extends DynamicMBean, MBeanRegistration, PersistentMBean, NotificationEmitter {	
	public void sendNotification(Notification notification);
}
