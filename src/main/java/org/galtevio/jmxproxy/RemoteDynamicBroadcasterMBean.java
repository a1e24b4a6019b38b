/*
 * Mirror used when the proxy could add a listener to the remote MBean: local listeners register
 * with an embedded NotificationBroadcasterSupport, and the proxy's handleNotification calls
 * sendNotification to deliver each remote notification to them.
 */
package org.galtevio.jmxproxy;

import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class RemoteDynamicBroadcasterMBean extends RemoteDynamicMBean implements NotificationBroadcaster,
        NotificationSender
{
    /**
     * Holds the local listeners and applies each one's filter and handback when sendNotification
     * dispatches.
     */
    NotificationBroadcasterSupport inst = new NotificationBroadcasterSupport();

    public RemoteDynamicBroadcasterMBean(MBeanInfo mBeanInfo, ObjectName name, MBeanServerProxy proxy)
            throws JMException
    {
        super(mBeanInfo, name, proxy);
    }

    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        // Adding a listener here does not touch the remote MBean; the single remote listener added
        // by registerMBean feeds every local one.
        inst.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws ListenerNotFoundException
    {
        inst.removeNotificationListener(listener, filter, handback);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException
    {
        inst.removeNotificationListener(listener);
    }

    @Override
    public void sendNotification(Notification notification)
    {
        inst.sendNotification(notification);
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        // Advertises the notification types from the remote MBeanInfo captured at registration.
        return mBeanInfo.getNotifications();
    }

}
