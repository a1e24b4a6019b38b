/*
 * Shared string names for index types, statistics resources and the JMX monitor notification type.
 */
package zallarex.gemfire.agent.helper;

public class JMXConstants {

	public static final String INDEX_TYPE_PRIMARYKEY = "primarykey";
	public static final String INDEX_TYPE_FUNCTION = "function";
	public static final String STAISTIC_RESOURCE_CACHE_PERF_STATS = "cachePerfStats";
	public static final String STATISTIC_RESOURCE_VM_STATS = "vmStats";
	public static final String STATISTIC_RESUORCE_VM_HEAP_MEMORY_STATS = "vmHeapMemoryStats";

	public static String NOTIFICATION_TYPE = "jmx.monitor.notification";
}
