package zallarex.gemfire.agent.bean;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;
import java.util.Properties;

/**
 * An AdminAgentMBean is used for managing a Gemfire Cache Server. It includes
 * some basic function of daily management.
 */
@JMXMBean(domain = "GFI_Gemfire", name = "Admin", description = "Admin MBean for Gemfire cache server, monitor/modify "
		+ "the cache server's status/configurations. Also including "
		+ "some general operations, for example, execute shell, get/set "
		+ "log4j logger level, etc.")
public interface AdminAgentMBean {

	/**
	 * The setter has the admin role only, while the getter of the same alias also allows support
	 * and operator.
	 */
	@JMXSecurity(role = "admin")
	@JMXAttribute(alias = "COMMAND_MEMORY_THRESHOLD", description = "memory threshold")
	void setMemoryThreshold(@JMXParameter(alias = "num") double num);

	@JMXSecurity(role = "admin, support, operator")
	@JMXAttribute(alias = "COMMAND_MEMORY_THRESHOLD", description = "memory threshold")
	double getMemoryThreshold();

	/**
	 * Returns one port string per cache server in the cache.
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXAttribute(alias = "BridgePort", description = "the bridgeport of the cache")
	List<String> getBridgePort();

	/**
	 * Current memory cost percentage of allcated heap memory.
	 * 
	 * @return the percentage, example: "85%".
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXOperation(description = "Current memory cost percentage of allcated heap memory.")
	String getHeapMemoryUsage();

	/**
	 * Current memory cost percentage of allcated noneheap memory.
	 * 
	 * @return the percentage, example: "85%".
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXOperation(description = "Current memory cost percentage of allcated noneheap memory.")
	String getNonHeapMemoryUsage();

	/**
	 * Gemfire Properties.
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXAttribute(multiple = true, description = "Gemfire Properties.")
	public Properties getGemfireProperties();

	/**
	 * Retrun the log4j Level.
	 * 
	 * @param loggerName
	 * @return //OFF, FATAL, ERROR, WARN, INFO, DEBUG, ALL, NONE.
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXOperation(description = "Retruns the log4j log levels recognized by the system, that is OFF, "
			+ "FATAL, ERROR, WARN, INFO, DEBUG, ALL and NONE.")
	String getLog4jLogLevel(
			@JMXParameter(alias = "loggerName", defaultValue = "rootLogger", description = "gemfire logger name.") String loggerName);

	/**
	 * Reports the GemFire cache logger's current level name; null if the level is not in the
	 * mapped set.
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXOperation(description = "Retruns the gemfire log levels recognized by the system, that is FINEST, "
			+ "FINER, FINE, CONFIG, INFO, WARNING, ERROR, SEVERE.")
	String getGemfireLogLevel();

	/**
	 * Set the gemfire log level.
	 * 
	 * @param level
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "Set gemfire log level. ", impact = 1)
	void setGemfireLogLevel(
			@JMXParameter(alias = "level", defaultValue = "CONFIG", description = "gemfire logger level. Valid values: "
					+ "FINEST, FINER, FINE, CONFIG, INFO, WARNING, ERROR, SEVERE.") String level);

	/**
	 * Set the log4j level.
	 * 
	 * @param level
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "Set log4j log level", impact = 1)
	void setLog4jLogLevel(
			@JMXParameter(alias = "loggerName", defaultValue = "rootLogger", description = "log4j logger name.") String loggerName,
			@JMXParameter(alias = "level", defaultValue = "WARN", description = "log4j logger level. Valid values: "
					+ "OFF, DEBUG, INFO, WARN, ERROR, FATAL, ALL and NONE.") String level)
			throws Exception;

	/**
	 * shutdown the server.
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "Shutdown current cache server.", impact = 1)
	void shutdownServer();

	/**
	 * List all regions' size.
	 * 
	 * @return a list.
	 */
	@JMXSecurity(role = "admin, support, operator")
	@JMXOperation(description = "List all regions' size.")
	List<String> listRegionSize() throws Exception;

}
