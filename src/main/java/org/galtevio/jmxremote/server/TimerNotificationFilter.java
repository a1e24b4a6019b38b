/*
 * Notification filter that accepts only TimerNotification instances, including subclasses, and
 * rejects all others.
 */
package org.galtevio.jmxremote.server;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.timer.TimerNotification;

/**
 * for timer notification
 */
public class TimerNotificationFilter implements NotificationFilter {    
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isNotificationEnabled(Notification n) {
        // instanceof is false for null, so a null notification is rejected.
        if (n instanceof TimerNotification) {
            return true;
        } else {
            return false;
        }
    }
}
