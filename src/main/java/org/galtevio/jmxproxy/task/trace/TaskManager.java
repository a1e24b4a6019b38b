/*
 * MBean standing for one running task: it exposes the task's name and the client PID, forwards
 * stop requests to the task, and broadcasts the task's notifications to JMX listeners. It
 * advertises two notification types, lifecycle and message, which AbstractLongRunningTask uses
 * when it builds its notifications.
 */
package org.galtevio.jmxproxy.task.trace;

import zallarex.gemfire.Constants;
import zallarex.gemfire.agent.helper.ObjectNameFactory;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

public class TaskManager extends NotificationBroadcasterSupport implements TaskManagerMBean, ObjectNameFactory.ObjectNameResolver, NotificationListener {

    private LongRunningTask task = null;
    private String name = null;

    public final static String NOTIFICATION_TYPE_LIFECYCLE = "lifecycle";
    public final static String NOTIFICATION_TYPE_MESSAGE = "message";

    /**
     * A single static array is returned from every getNotificationInfo call and is shared by all
     * instances.
     */
    private static final MBeanNotificationInfo[] SUPPORTED_NOTIFICATION_INFOS = new MBeanNotificationInfo[]{
            new MBeanNotificationInfo(new String[]{
                    NOTIFICATION_TYPE_LIFECYCLE,
                    NOTIFICATION_TYPE_MESSAGE
            },
                    javax.management.Notification.class.getName(),
                    "task notifications"
            )};

    public TaskManager(LongRunningTask task, String name) {
        // Subscribes to its own broadcasts with no filter or handback, so every notification sent
        // also reaches handleNotification below, which does nothing with it.
        this.addNotificationListener(this, null, null);
        this.name = name;
        this.task = task;
    }

    public String getOperationName() {
        return name;
    }

    public void stop() {
        // Delegates to the task; whether and when doTask returns depends on that task's stopTask.
        task.stopTask();
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return SUPPORTED_NOTIFICATION_INFOS;
    }

    public String getPID() {
        return Constants.PID;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
    }
}
