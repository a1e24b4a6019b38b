/*
 * Base for notifications whose source is an ObjectName and which may name the client they are
 * meant for. Subclasses convert themselves to CompositeData and restore themselves from it. Every
 * instance takes its sequence number from one counter shared across all subclasses.
 */
package org.galtevio.jmxremote.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * base of the notifications that carry a request for one client; the request travels as open data
 * 
 */
public abstract class JMXRemoteNotification extends Notification implements IJMXRemoteNotification {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every notification in the JVM. The first one gets 1, because incrementAndGet runs
	 * before the value is used.
	 */
	private static AtomicLong sequence = new AtomicLong(0);

	private static final Set<String> TYPES = new HashSet<String>(Arrays.asList(
			"org.galtevio.jmxremote.notification.GET_ATTRS_TYPE",
			"org.galtevio.jmxremote.notification.SET_ATTR_TYPE",
			"org.galtevio.jmxremote.notification.SET_ATTR_OLD_TYPE",
			"org.galtevio.jmxremote.notification.SET_ATTRS_OLD_TYPE"));

	protected String clientId;

	public JMXRemoteNotification(String type, ObjectName source) {
		super(type, source, sequence.incrementAndGet());
	}

	public JMXRemoteNotification(String type, ObjectName source, String clientId) {
		this(type, source);
		this.clientId = clientId;
	}

	@Override
	public ObjectName getSource() {
		// Both constructors take an ObjectName source, so the cast matches what they store.
		return (ObjectName)super.getSource();
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	public abstract CompositeData toOpenData();

	protected abstract void fromOpenData(CompositeData openData);

	/**
	 * This is an exact, case-sensitive match against the four strings in TYPES, and null gives
	 * false.
	 */
	public static boolean isValidJMXRemoteNotificationType(String type) {
		return TYPES.contains(type);
	}
}
