/*
 * Base class for tasks that report progress to a TaskManager as JMX notifications. setTaskManager
 * must be called before either send method, or the send fails with a NullPointerException.
 */
package org.galtevio.jmxproxy.task.trace;

import java.io.IOException;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;

public abstract class AbstractLongRunningTask implements LongRunningTask {

    protected TaskManager taskManager = null;
    /**
     * Shared by both send methods, so message and lifecycle notifications form one numbering: the
     * first send gets 1, the next 2, whatever their types.
     */
    private long seq = 1;

    public AbstractLongRunningTask() {
    }

    public void setParameters(String[] args) {
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Synchronized so that reading and incrementing seq cannot interleave between threads, which
     * keeps each sequence number distinct.
     */
    public synchronized void sendMessageNotification(String content) throws MalformedObjectNameException, IllegalArgumentException, NullPointerException,
            IOException {
        Notification notification = new Notification(TaskManager.NOTIFICATION_TYPE_MESSAGE, "", seq++, System.currentTimeMillis(), content);
        taskManager.sendNotification(notification);
    }

    public synchronized void sendLifeCycleNotification(String content) throws MalformedObjectNameException, IllegalArgumentException, NullPointerException,
            IOException {
        Notification notification = new Notification(TaskManager.NOTIFICATION_TYPE_LIFECYCLE, "", seq++, System.currentTimeMillis(), content);
        taskManager.sendNotification(notification);
    }
}
