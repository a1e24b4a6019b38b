/*
 * Forwards each notification it receives to an adapter MBean by invoking its fireNotification
 * operation with the emitter's ObjectName and the notification.
 */
package org.galtevio.jmxremote.client.internal;

import java.io.Serializable;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.galtevio.jmxremote.client.MBeanServerImpl;

public class RemoteNotificationListener implements NotificationListener {

    MBeanServerImpl server = null;

    public RemoteNotificationListener(MBeanServerImpl server) {
        this.server = server;
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        // The handback must be the emitting MBean's ObjectName; any other type throws
        // ClassCastException here, outside the try.
        ObjectName objName = (ObjectName) handback;
        if (!(notification.getSource() instanceof Serializable)) {
            // A source that is not Serializable is replaced with the ObjectName so the
            // notification can be passed as a parameter of invoke.
            notification.setSource(objName);
        }
        try {
            server.invoke(server.getAdapterName(), "fireNotification",
                    new Object[]{
                            objName,
                            notification
                    },
                    new String[]{
                            ObjectName.class.getName(),
                            Notification.class.getName()
                    });
        } catch (Exception e) {
            // Errors are printed and not rethrown, so a failed forward does not reach the emitter.
            e.printStackTrace();
        }
    }

}
