/*
 * JMX notification for connected and disconnected events, numbered from one process-wide counter.
 */
package org.galtevio.jmxproxy.resourceconnector;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * ResourceNotification is the notification of {@link ResourceConnector} inactive or actived 
 * 
 *
 */
public class ResourceNotification extends Notification
{
	public final static String TYPE_CONNECTED = "Resource_Connected";
	public final static String TYPE_DISCONNECTED = "Resource_Disconnecteded";
	
	/**
	 * Shared by all instances; addAndGet gives each notification a unique, increasing sequence
	 * number starting at 1.
	 */
	private static AtomicLong sequence = new AtomicLong(0);
	
	private static final long serialVersionUID = 1L;

	public ResourceNotification(String type,Object source)
	{
		super(type, source, sequence.addAndGet(1));
	}
	
}
