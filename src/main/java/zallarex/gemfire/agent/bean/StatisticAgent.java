package zallarex.gemfire.agent.bean;

import com.gemstone.gemfire.admin.AdminDistributedSystem;
import com.gemstone.gemfire.admin.AdminException;
import com.gemstone.gemfire.admin.Statistic;
import com.gemstone.gemfire.admin.StatisticResource;
import com.gemstone.gemfire.admin.SystemMember;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.cache.CachePerfStats;
import com.gemstone.gemfire.internal.cache.LocalRegion;

import zallarex.messaging.gemfire.util.GemfireResourceRepo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Exposes statistics of the local Gemfire member through the administration API
 * in Gemfire
 *
 */
public class StatisticAgent implements StatisticAgentMBean {

	/**
	 * Resolved lazily by getSystemMember and cached once found; stays null if the local member is
	 * not among the admin system's applications.
	 */
	private SystemMember sysMember;
	private AdminDistributedSystem admDS;
	private final static Logger LOGGER = Logger.getLogger(StatisticAgent.class);

	/**
	 * Filled once in the constructor; regions created later never appear in
	 * getCachePutsAndPutTime.
	 */
	private Map<String, LocalRegion> localRegions = new HashMap<String, LocalRegion>();

	public StatisticAgent(AdminDistributedSystem admDS) {
		this.admDS = admDS;
		// Called here to warm the cache and log a warning early; a null result is tolerated, and
		// later calls try again.
		getSystemMember();
		Cache cache = GemfireResourceRepo.getCache();
		Set<String> regionNames = GemfireResourceRepo.getRepository().getRegionNames();
		for (String regionName : regionNames) {
			Region region = cache.getRegion(regionName);
			// Only LocalRegion instances expose CachePerfStats, so regions of any other type are
			// skipped.
			if (region instanceof LocalRegion) {
				localRegions.put(regionName, (LocalRegion) region);
			}
		}
	}

	/**
	 * Matches the local DistributedMember against the admin API's member list. A miss or an
	 * AdminException leaves sysMember null, so each caller repeats the lookup until it succeeds
	 * and must handle null itself.
	 */
	private SystemMember getSystemMember() {
		if (sysMember == null) {
			try {
				DistributedMember dMember = GemfireResourceRepo.getCache()
						.getDistributedSystem().getDistributedMember();
				SystemMember[] members = admDS.getSystemMemberApplications();
				for (SystemMember sMember : members) {
					// dMember is the receiver, so a member whose getDistributedMember is null is
					// simply not matched.
					if (dMember.equals(sMember.getDistributedMember())) {
						sysMember = sMember;
						break;
					}
				}
				if (sysMember == null) {
					LOGGER.warn(
							"Can not find local statistic resources for member: "
									+ dMember);
				}
			} catch (AdminException e) {
				LOGGER.error("Get system member error.", e);
			}
		}
		return sysMember;
	}

	/** Returns IP addresses of system members */
	@Override
	public String getMembers() throws Exception {
		// Lists every application member known to the admin system, not only the local one.
		try {
			SystemMember[] members = admDS.getSystemMemberApplications();
			StringBuilder clients = new StringBuilder();
			for (SystemMember member : members) {
				clients.append(member.getHostAddress().getHostAddress() + ",");
			}
			// Guard for a system with no members; without it an empty builder would throw on
			// deleteCharAt(-1).
			if (clients.length() > 0) {
				clients.deleteCharAt(clients.length() - 1);
			}
			return clients.toString();
		} catch (Exception e) {
			// Wraps any failure, including unchecked ones, in a checked Exception for the JMX
			// caller.
			throw new Exception(e);
		}
	}

	/** Returns number of GCs */
	@Override
	public Map<String, Number> getGCCollections() throws Exception {
		return getStatistics("VMGCStats", "collections");
	}

	/** Returns number of Full GCs */
	public Map<String, Number> getFullGCCollections() throws Exception {
		// Filters to the resource named ConcurrentMarkSweep, so counts come from that collector
		// only and the map is empty when a different collector is in use.
		return getStatistics("VMGCStats", "collections", "ConcurrentMarkSweep");
	}

	/** Returns connectionsTimedOut */
	public Map<String, Number> getConnectionsTimedOut() throws Exception {
		return getStatistics("CacheServerStats", "connectionsTimedOut");
	}

	/** Returns time spent in GC */
	@Override
	public Map<String, Number> getGCCollectionTime() throws Exception {
		return getStatistics("VMGCStats", "collectionTime");
	}

	/** Returns amount of memory available in bytes */
	@Override
	public Map<String, Number> getVMFreeMemory() throws Exception {
		return getStatistics("VMStats", "freeMemory");
	}

	/** Returns amount of memory used in bytes */
	@Override
	public Map<String, Number> getVMUsedMemory() throws Exception {
		return getStatistics("VMMemoryPoolStats", "currentUsedMemory");
	}

	/**
	 * Reads the per-region stats directly, bypassing the admin API, so this works even when no
	 * local SystemMember is found. Each region adds two keys, e.g. region "orders" gives
	 * "CachePerfStats  |  puts  |  orders" and "CachePerfStats  |  putTime  |  orders".
	 */
	@Override
	public Map<String, Number> getCachePutsAndPutTime() throws Exception {
		Map<String, Number> map = new HashMap<String, Number>();
		for (Map.Entry<String, LocalRegion> entry : localRegions.entrySet()) {
			String regionName = entry.getKey();
			CachePerfStats stats = entry.getValue().getCachePerfStats();
			long puts = stats.getPuts();
			// putTime is read by name from the underlying Statistics, as CachePerfStats has no
			// getter used here for it.
			long putTime = stats.getStats().getLong("putTime");
			map.put("CachePerfStats  |  puts  |  " + regionName, puts);
			map.put("CachePerfStats  |  putTime  |  " + regionName, putTime);
		}
		return map;
	}

	/** Returns the size of the gateway queue */
	@Override
	public Map<String, Number> getGatewayEventQueueSize() throws Exception {
		return getStatistics("GatewayStatistics", "eventQueueSize");
	}

	/**
	 * Returns Number of sockets accepted and used for client to server
	 * messaging
	 */
	@Override
	public Map<String, Number> getCurrentClientConnections() throws Exception {
		return getStatistics("CacheServerStats", "currentClientConnections");
	}

	/** Returns Number of client virtual machines connected */
	@Override
	public Map<String, Number> getCurrentClients() throws Exception {
		return getStatistics("CacheServerStats", "currentClients");
	}

	/**
	 * Returns Current number of connections waiting for a thread to start
	 * processing their message
	 */
	@Override
	public Map<String, Number> getThreadQueueSize() throws Exception {
		return getStatistics("CacheServerStats", "threadQueueSize");
	}

	/**
	 * Returns Current number of server accepts that are attempting to do the
	 * initial handshake with the client
	 */
	@Override
	public Map<String, Number> getAcceptsInProgress() throws Exception {
		return getStatistics("CacheServerStats", "acceptsInProgress");
	}

	/** Returns Number of failed connection attempts */
	@Override
	public Map<String, Number> getFailedConnectionAttempts() throws Exception {
		return getStatistics("CacheServerStats", "failedConnectionAttempts");
	}

	/**
	 * Returns number of processes waiting in the run-queue plus the number
	 * currently executing over the last 1 minute
	 *
	 * @throws Exception
	 */
	@Override
	public Map<String, Number> getLoadAverage1() throws Exception {
		return getStatistics("LinuxSystemStats", "loadAverage1");
	}

	/**
	 * Returns number of processes waiting in the run-queue plus the number
	 * currently executing over the last 5 minutes
	 */
	@Override
	public Map<String, Number> getLoadAverage5() throws Exception {
		return getStatistics("LinuxSystemStats", "loadAverage5");
	}

	/**
	 * Returns number of processes waiting in the run-queue plus the number
	 * currently executing over the last 15 minutes
	 */
	@Override
	public Map<String, Number> getLoadAverage15() throws Exception {
		return getStatistics("LinuxSystemStats", "loadAverage15");
	}

	/** Returns cpu In percentage */
	@Override
	public Map<String, Number> getCpuActive() throws Exception {
		return getStatistics("LinuxSystemStats", "cpuActive");
	}

	/** Returns CPU time used by the process */
	@Override
	public Map<String, Number> getProcessCpuTime() throws Exception {
		return getStatistics("VMStats", "processCpuTime");
	}

	/** Returns number of queries executed */
	@Override
	public Map<String, Number> getQueryExecutions() throws Exception {
		return getStatistics("CachePerfStats", "queryExecutions");
	}

	/** Returns time spent in query executions */
	@Override
	public Map<String, Number> getQueryExecutionTime() throws Exception {
		return getStatistics("CachePerfStats", "queryExecutionTime");
	}

	/** Returns number of live threads */
	@Override
	public Map<String, Number> getThreads() throws Exception {
		return getStatistics("VMStats", "threads");
	}

	/** Returns number of nodes in the distributed system */
	@Override
	public Map<String, Number> getNodes() throws Exception {
		return getStatistics("DistributionStats", "nodes");
	}

	/**
	 * Returns number of entries written to disk
	 */
	@Override
	public Map<String, Number> getWrites() throws Exception {
		return getStatistics("DiskRegionStatistics", "writes");
	}

	/** Returns total time spent writing to disk */
	@Override
	public Map<String, Number> getWriteTime() throws Exception {
		return getStatistics("DiskRegionStatistics", "writeTime");
	}

	/** Returns Number of open file descriptors */
	@Override
	public Map<String, Number> getFdsOpen() throws Exception {
		return getStatistics("VMStats", "fdsOpen");
	}

	/** Returns Maximum allowed number of file descriptors */
	@Override
	public Map<String, Number> getFdLimit() throws Exception {
		return getStatistics("VMStats", "fdLimit");
	}

	// Partitioned Region Statistics

	/** Returns number of buckets in this VM for this partition region */
	@Override
	public Map<String, Number> getBucketCount() throws Exception {
		return getStatistics("PartitionedRegionStats", "bucketCount");
	}

	/** Returns number of bytes hosted in local buckets for this partition region */
	@Override
	public Map<String, Number> getDataStoreBytesInUse() throws Exception {
		return getStatistics("PartitionedRegionStats", "dataStoreBytesInUse");
	}

	/** Maximum number of buckets allowed for this partition region */
	@Override
	public Map<String, Number> getMaxBucketCount() throws Exception {
		return getStatistics("PartitionedRegionStats", "maxBucketCount");
	}

	/**
	 * Returns number of primary buckets in this VM, this only includes primary
	 * buckets that are not internal
	 */
	@Override
	public Map<String, Number> getPrimaryBucketCount() throws Exception {
		return getStatistics("PartitionedRegionStats", "primaryBucketCount");
	}

	/** Returns current number of threads in this VM waiting for a reply */
	@Override
	public Map<String, Number> getReplyWaitsInProgress() throws Exception {
		return getStatistics("DistributionStats", "replyWaitsInProgress");
	}

	/** Number of thread message reply timeouts. */
	@Override
	public Map<String, Number> getReplyTimeouts() throws Exception {
		return getStatistics("DistributionStats", "replyTimeouts");
	}

	/** Returns set of statistic types */
	@Override
	public Set<String> getStatisticTypes() throws Exception {
		Set<String> set = new HashSet<String>();
		// The local variable shadows the field; the value comes from the lazy lookup.
		SystemMember sysMember = getSystemMember();
		if (sysMember == null) {
			// When no member is found, the result holds an error message instead of types, so
			// callers cannot tell an empty answer from a failure by size alone.
			set.add("Error: can not find local statistic resources, the system member is null.");
		} else {
			StatisticResource[] resources = sysMember.getStats();
			for (StatisticResource resource : resources) {
				set.add(resource.getType());
			}
		}
		return set;
	}

	/** Returns list of statistics */
	@Override
	public List<String> getAllStatistics() throws Exception {
		// A null type makes getStatisticsByType list every resource.
		return getStatisticsByType(null);
	}

	/** Returns list of statistics by type */
	@Override
	public List<String> getStatisticsByType(String type) throws Exception {
		List<String> list = new ArrayList<String>();
		SystemMember sysMember = getSystemMember();
		// As in getStatisticTypes, a missing member produces one error line instead of an
		// exception.
		if (sysMember == null) {
			list.add("Error: can not find local statistic resources, the system member is null.");
		} else {
			// The JMX default for type is an empty string, not null, so a call from a JMX client
			// uses getStat("") rather than listing everything.
			StatisticResource[] resources = type == null ? sysMember.getStats()
					: sysMember.getStat(type);
			// An unknown type returns an empty list with no error line.
			if (resources == null)
				return list;
			for (StatisticResource resource : resources) {
				// Each resource is framed by a header with its name and a dashed footer, one
				// "name:value" line per statistic in between.
				list.add("-------- " + resource.getName() + " --------");
				Statistic[] statistics = resource.getStatistics();
				for (Statistic statistic : statistics) {
					list.add(statistic.getName() + ":" + statistic.getValue());
				}
				list.add("--------------------------------------------");
			}
		}
		return list;
	}

	/**
	 * Return <code>Map</code> with statistics value for a given <i>type</i> and
	 * <i>name</i> if the local member where the JMX connection is running is
	 * also Gemfire member it will return <i>StatisticResource</i> for the pair
	 * of <i>type</i> and <i>name</i>
	 *
	 * @param type
	 *            type of statistics
	 * @param name
	 *            statistic name
	 * @return <code>Map</code> with retrieved statistics or empty map if
	 *         statistic is not found
	 * @throws Exception
	 */
	private Map<String, Number> getStatistics(String type, String name)
			throws Exception {
		// Returns an empty map when there is no local member, the type is unknown, or no statistic
		// matches; callers see no error in these cases.
		Map<String, Number> map = new HashMap<String, Number>();
		SystemMember sysMember = getSystemMember();
		if (sysMember != null) {
			StatisticResource[] resources = sysMember.getStat(type);
			if (resources == null)
				return map;
			for (StatisticResource resource : resources) {
				Statistic[] statistics = resource.getStatistics();
				for (Statistic statistic : statistics) {
					// Statistic names are compared without regard to case; the key still uses the
					// name as the caller passed it.
					if (statistic.getName().equalsIgnoreCase(name)) {
						// Example: type "VMStats", name "threads", resource "vmStats" give the key
						// "VMStats  |  threads  |  vmStats". The resource name keeps keys from
						// different resources distinct.
						String key = type + "  |  " + name + "  |  "
								+ resource.getName();
						map.put(key, statistic.getValue());
					}
				}
			}
		}
		return map;
	}

	/**
	 * Return <code>Map</code> with statistics value for a given <i>type</i>,
	 * <i>name</i> and <i>source</i> if the local member where the JMX
	 * connection is running is also Gemfire member it will return
	 * <i>StatisticResource</i> for the pair of <i>type</i> and <i>name</i>
	 *
	 * @param type
	 *            type of statistics
	 * @param name
	 *            statistic name
	 * @param source
	 *            resource name to match, or null for any resource
	 * @return <code>Map</code> with retrieved statistics or empty map if
	 *         statistic is not found
	 * @throws Exception
	 */
	private Map<String, Number> getStatistics(String type, String name,
			String source) throws Exception {
		Map<String, Number> map = new HashMap<String, Number>();
		SystemMember sysMember = getSystemMember();
		if (sysMember != null) {
			StatisticResource[] resources = sysMember.getStat(type);
			if (resources == null)
				return map;

			for (StatisticResource resource : resources) {
				Statistic[] statistics = resource.getStatistics();
				for (Statistic statistic : statistics) {
					if (statistic.getName().equalsIgnoreCase(name)) {
						// A null source matches every resource, which makes this behave like the
						// two-argument overload.
						if (source == null
								|| source.equalsIgnoreCase(resource.getName())) {
							String key = type + "  |  " + name + "  |  "
									+ resource.getName();
							map.put(key, statistic.getValue());
						}
					}
				}
			}
		}
		return map;
	}
}
