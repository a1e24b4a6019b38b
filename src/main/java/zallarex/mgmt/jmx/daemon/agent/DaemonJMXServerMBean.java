/*
 * Declares the daemon's management operations through the JMX annotations: stopping it, listing
 * registry bindings, and reading or setting log4j logger levels. Each operation carries an impact
 * code and the roles allowed to call it. The operator role reaches only the two operations with
 * impact 0, while stopping and setting levels are limited to admin and support.
 */
package zallarex.mgmt.jmx.daemon.agent;

import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.io.IOException;
import java.util.List;

/**
 * The daemon itself; its name is DaemonConstants.DAEMON_JMX_OBJ_NAME.
 */
@JMXMBean(domain = "Daemon", name = "Deamon", description = "Daemon server")
public interface DaemonJMXServerMBean {

	@JMXOperation(description = "send the snooze notification and stop the daemon", impact = 2)
	@JMXSecurity(role = "admin, support")
	public String stopDaemon(
			@JMXParameter(alias = "snoozeSeconds", description = "seconds before a client may start the daemon again") long snoozeSeconds)
			throws IOException;

	@JMXOperation(description = "list the names bound in the rmi registry", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public List<String> getBindings() throws IOException;

	@JMXOperation(description = "set the level of a log4j logger", impact = 1)
	@JMXSecurity(role = "admin, support")
	public void setLog4jLogLevel(
			@JMXParameter(alias = "name", description = "logger name, empty for the root logger") String name,
			@JMXParameter(alias = "level", description = "DEBUG, INFO, WARN, ERROR or FATAL") String level)
			throws Exception;

	/**
	 * Returns the effective level, which for a logger without a level of its own is inherited from
	 * its nearest ancestor that has one.
	 */
	@JMXOperation(description = "get the effective level of a log4j logger", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	public String getLog4jLogLevel(
			@JMXParameter(alias = "name", description = "logger name, empty for the root logger") String name);
}
