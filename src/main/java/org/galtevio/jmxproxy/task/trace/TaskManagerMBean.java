/*
 * Management interface of a task's MBean, as JMX clients see it. The annotations give each
 * attribute and operation a description and the roles allowed to use it. Extending
 * NotificationBroadcaster lets clients subscribe to the task's notifications.
 */
package org.galtevio.jmxproxy.task.trace;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import javax.management.MBeanOperationInfo;
import javax.management.NotificationBroadcaster;

@JMXMBean(domain = "ProcessStatus", description = "Master Cache Region & DB MBean, including both region & DB operations, such as export region/DB, data modification, do eviction etc.")
public interface TaskManagerMBean extends NotificationBroadcaster {


    @JMXOperation(impact = MBeanOperationInfo.ACTION, description = "Stop listener and unregister mbean")
    @JMXSecurity(role = "admin, support")
    void stop();

    /**
     * Exposes getOperationName under the alias name. TaskManager's own getName is not declared in
     * this interface.
     */
    @JMXAttribute(alias = "name", description = "the name of create task")
    @JMXSecurity(role = "admin, support")
    String getOperationName();

    @JMXAttribute(alias = "Pid", description = "The pid of clientSide")
    @JMXSecurity(role = "admin, support")
    String getPID();
}
