package zallarex.gemfire.agent.bean;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposed JMX interface for statistics of the Gemfire cache server
 *
 */
@JMXMBean(domain = "GFI_Gemfire", name = "Statistic", description = "Gemfire Cache Server Statistic MBean.")
public interface StatisticAgentMBean {

	/** Returns number of GCs */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of GCs")
	public Map<String, Number> getGCCollections() throws Exception;

	/** Returns time spent in GC */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "time spent in GC")
	public Map<String, Number> getGCCollectionTime() throws Exception;

	/** Returns amount of memory available in bytes */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "amount of memory available in bytes")
	public Map<String, Number> getVMFreeMemory() throws Exception;

	/** Returns amount of memory used in bytes */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "amount of memory used in bytes")
	public Map<String, Number> getVMUsedMemory() throws Exception;

	/** Returns number of puts and time spent in puts */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of puts & time spent in puts")
	public Map<String, Number> getCachePutsAndPutTime() throws Exception;

	/** Returns the size of the gateway queue */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "size of the gateway queue")
	public Map<String, Number> getGatewayEventQueueSize() throws Exception;

	/**
	 * Returns Number of sockets accepted and used for client to server
	 * messaging
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "Number of sockets accepted and used for client to server messaging")
	public Map<String, Number> getCurrentClientConnections() throws Exception;

	/** Returns Number of client virtual machines connected */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "Number of client virtual machines connected")
	public Map<String, Number> getCurrentClients() throws Exception;

	/**
	 * Returns Current number of connections waiting for a thread to start
	 * processing their message
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "Current number of connections waiting for a thread to start processing their message")
	public Map<String, Number> getThreadQueueSize() throws Exception;

	/**
	 * Returns Current number of server accepts that are attempting to do the
	 * initial handshake with the client
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "Current number of server accepts that are attempting to do the initial handshake with the client")
	public Map<String, Number> getAcceptsInProgress() throws Exception;

	/** Returns Number of failed connection attempts */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "Number of failed connection attempts")
	public Map<String, Number> getFailedConnectionAttempts() throws Exception;

	/**
	 * Returns number of processes waiting in the run-queue plus the number
	 * currently executing over the last 1 minute
	 *
	 * @throws Exception
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of processes waiting in the run-queue plus the number currently executing over the last 1 minute")
	public Map<String, Number> getLoadAverage1() throws Exception;

	/**
	 * Returns number of processes waiting in the run-queue plus the number
	 * currently executing over the last 5 minutes
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of processes waiting in the run-queue plus the number currently executing over the last 5 minutes")
	public Map<String, Number> getLoadAverage5() throws Exception;

	/**
	 * Returns number of processes waiting in the run-queue plus the number
	 * currently executing over the last 15 minutes
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of processes waiting in the run-queue plus the number currently executing over the last 15 minutes")
	public Map<String, Number> getLoadAverage15() throws Exception;

	/** Returns cpu In percentage */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "active CPU percentage")
	public Map<String, Number> getCpuActive() throws Exception;

	/**
	 * Unlike the other attributes, this one has no Javadoc; the description states the unit as
	 * nanoseconds.
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "CPU time used by the VM in ns")
	public Map<String, Number> getProcessCpuTime() throws Exception;

	/** Returns number of queries executed */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of queries executed")
	public Map<String, Number> getQueryExecutions() throws Exception;

	/** Returns time spent in query executions */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "time spent in query executions")
	public Map<String, Number> getQueryExecutionTime() throws Exception;

	/** Returns number of live threads */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of live threads")
	public Map<String, Number> getThreads() throws Exception;

	/** Returns number of nodes in the distributed system */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of nodes in the distributed system")
	public Map<String, Number> getNodes() throws Exception;

	/**
	 * Returns number of entries written to disk
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of entries written to disk")
	public Map<String, Number> getWrites() throws Exception;

	/** Returns total time spent writing to disk */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "time spent writing to disk")
	public Map<String, Number> getWriteTime() throws Exception;

	/** Returns Number of open file descriptors */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of open file descriptors")
	public Map<String, Number> getFdsOpen() throws Exception;

	/** Returns Maximum allowed number of file descriptors */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "maximum number of file descriptors")
	public Map<String, Number> getFdLimit() throws Exception;

	// Partitioned Region Statistics

	/** Returns number of buckets in this VM for this partition region */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of buckets in this VM for this PR")
	public Map<String, Number> getBucketCount() throws Exception;

	/** Returns number of bytes hosted in local buckets for this partition region */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of bytes in this Vm for this PR")
	public Map<String, Number> getDataStoreBytesInUse() throws Exception;

	/** Maximum number of buckets allowed for this partition region */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "maximum number of buckets for this PR")
	public Map<String, Number> getMaxBucketCount() throws Exception;

	/**
	 * Returns number of primary buckets in this VM, this only includes primary
	 * buckets that are not internal
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of primary buckets in this VM for this PR")
	public Map<String, Number> getPrimaryBucketCount() throws Exception;

	/** Returns current number of threads in this VM waiting for a reply */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of threads waiting for a reply")
	public Map<String, Number> getReplyWaitsInProgress() throws Exception;

	/** Number of thread message reply timeouts. */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(multiple = true, description = "number of message replies that have timed out")
	public Map<String, Number> getReplyTimeouts() throws Exception;

	/** Returns set of statistic types */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "Query Statistics Types.")
	public Set<String> getStatisticTypes() throws Exception;

	/** Returns list of statistics */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "Statistics.")
	public List<String> getAllStatistics() throws Exception;

	/** Returns list of statistics by type */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "Get Statistics By type.")
	public List<String> getStatisticsByType(
			@JMXParameter(alias = "type", defaultValue = "", description = "type") String type)
			throws Exception;

	/** Returns IP addresses of system members */
	@JMXSecurity(role = "admin, support, operator")
	@JMXAttribute(alias = "members", description = "Ip addresses of the cache servers' members.")
	public String getMembers() throws Exception;
}
