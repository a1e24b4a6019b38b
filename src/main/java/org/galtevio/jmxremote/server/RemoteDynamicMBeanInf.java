/*
 * Lets a caller store an operation's result under its numeric id and send notifications.
 */
package org.galtevio.jmxremote.server;

import javax.management.Notification;

public interface RemoteDynamicMBeanInf {
	public void setOperationResult(long operId, OperationResult result);
	public void sendNotification(Notification n);
}
