/*
 * Lets the proxy hand a remote notification to a mirror's local listeners.
 */
package org.galtevio.jmxproxy;

import javax.management.Notification;

public interface NotificationSender
{
    public void sendNotification(Notification notification);
}
