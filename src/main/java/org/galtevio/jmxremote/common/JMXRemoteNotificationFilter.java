package org.galtevio.jmxremote.common;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.openmbean.CompositeData;

/**
 * notification filter check
 * 1. the notification is valid jmxremote notification
 * 2. the notification is to send to this client
 * 
 */
public class JMXRemoteNotificationFilter implements NotificationFilter {
	private static final long serialVersionUID = 1L;

	private String clientId;

	public JMXRemoteNotificationFilter(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public boolean isNotificationEnabled(Notification notif) {
		String type = notif.getType();
		// Only jmxremote notification types go further. Their user data must be CompositeData with
		// a clientId item equal to this filter's.
		if (JMXRemoteNotification.isValidJMXRemoteNotificationType(type)) {
			String id = (String)((CompositeData)notif.getUserData()).get("clientId");
			if (clientId.equals(id)) {
				return true;
			}
		}
		return false;
	}
}
