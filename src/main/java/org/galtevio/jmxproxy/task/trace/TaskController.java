/*
 * Runs one task while an MBean for it is registered, so JMX clients can read its name and stop it
 * while it runs.
 */
package org.galtevio.jmxproxy.task.trace;

import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.mgmt.jmx.server.MBeanHandler;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class TaskController {

    private static final Logger LOGGER = Logger.getLogger(TaskController.class);
    private LongRunningTask task = null;
    private TaskManager manager = null;
    private MBeanServer server = null;
    private ObjectName objectName = null;

    public TaskController(MBeanServer server, LongRunningTask task, String name) throws JMException {
        this.task = task;
        this.server = server;
        // Registration happens in the constructor, so a naming or registration failure throws
        // JMException before the task can run.
        manager = new TaskManager(task, name);
        objectName = ObjectNameFactory.resolveFromInstance(manager);
        server.registerMBean(MBeanHandler.createJMXMBean(manager, objectName), objectName);
    }

    public void run() throws Exception {
        // Set before doTask so the task's notifications have a broadcaster to go through.
        task.setTaskManager(manager);
        try {
            task.doTask();
        } catch (Exception e) {
            // Task failures are logged and not rethrown; the finally block still removes the MBean
            // whether the task ends normally or fails.
            LOGGER.error(e);
        } finally {
            server.unregisterMBean(objectName);
        }
    }


}
