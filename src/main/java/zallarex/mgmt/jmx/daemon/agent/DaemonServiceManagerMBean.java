/*
 * Declares the management operations over the daemon's services: listing them, registering one by
 * class name, unregistering one by object name, listing failures and reloading from configuration.
 * The three operations that change services are limited to the admin role with impact 1. The two
 * listings are open to admin, support and operator with impact 0.
 */
package zallarex.mgmt.jmx.daemon.agent;

import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * The services of a daemon's config group.
 */
@JMXMBean(domain = "Daemon", name = "DaemonServiceManager", description = "Daemon service manager")
public interface DaemonServiceManagerMBean {

	@JMXOperation(description = "list the daemon services", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public List<ObjectName> listDaemonServices();

	/**
	 * Registering and unregistering may both throw any Exception back to the JMX caller.
	 */
	@JMXOperation(description = "register a daemon service by its class name", impact = 1)
	@JMXSecurity(role = "admin")
	public void registerDaemonService(
			@JMXParameter(alias = "serviceClassName", description = "class of the service") String serviceClassName)
			throws Exception;

	/**
	 * Takes the object name as a String, while listDaemonServices returns ObjectName values.
	 */
	@JMXOperation(description = "unregister a daemon service by its object name", impact = 1)
	@JMXSecurity(role = "admin")
	public void unRegisterDaemonService(
			@JMXParameter(alias = "serviceObjectName", description = "object name of the service") String serviceObjectName)
			throws Exception;

	@JMXOperation(description = "list the services that failed, by class name", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public Map<String, String> listErrorDaemonServices();

	@JMXOperation(description = "reload the daemon services from the configuration", impact = 1)
	@JMXSecurity(role = "admin")
	public void reloadDaemonServices();
}
