/*
 * Declares the JMX management interface for one Gemfire region: read-only attributes describing
 * its configuration and state, one writable attribute that switches its gateway, and operations to
 * read, add and delete entries, list keys, manage indexes, clear data and estimate sizes. Every
 * member carries a JMXSecurity role list plus a JMXAttribute or JMXOperation annotation, which
 * give the alias and description it is exposed under. Operations that change data or indexes are
 * marked with impact 1 and narrow their roles to admin and support, while most reads also admit
 * operator. Entry operations take keys and values as strings together with the name of a class to
 * build them from, as their parameter descriptions state.
 */
package zallarex.gemfire.agent.bean;

import zallarex.gemfire.agent.bean.filter.GemfireDataPolicyFilter;
import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;
import java.util.Map;

/**
 * Fixes the "GFI_Gemfire" domain for the region bean; implementations supply the getters and
 * operations below, each guarded by the roles named in its JMXSecurity list.
 */
@JMXMBean(
		domain = "GFI_Gemfire",
		name = "",
		description = "Gemfire Region MBean.")
public interface RegionAgentMBean {
	/**
	 * Typed as a single String, so the listeners arrive in whatever textual form the
	 * implementation joins them into.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "cache-listener",
			description = "Returns an array of all the cache listeners on this region.")
	public abstract String getCacheListener();

	/**
	 * Write half of gateway-enable: the flag comes in as a String, and only admin and support may
	 * set it, while the matching getter also admits operator. Declared to throw, so a failure
	 * while applying the change reaches the JMX caller as an exception.
	 */
	@JMXSecurity(role="admin, support")
	@JMXAttribute(
			alias = "gateway-enable",
			description = "Enable/Disable the gateway for this region. Set the gateway-enable as false will shutdown gate-way queue function and improve the publish performance.")
	public abstract void setGatewayEnable( String _GatewayEnable ) throws Exception ;
	
	/**
	 * Read half of gateway-enable; the getter is named getGatewayEnabled and the setter
	 * setGatewayEnable, so anything pairing the two must go by the shared alias rather than by
	 * bean naming.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "gateway-enable",
			description = "Enable/Disable the gateway for this region. Set the gateway-enable as false will shutdown gate-way queue function and improve the publish performance."
			)
	public  abstract String getGatewayEnabled() ;	
	
	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "gateway-hubId",
			description = "Returns the ids of the gateway senders to which events are distributed."
			)
	public  abstract String getGatewayHubId() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "cache-loader",
			description = "Returns the cache loader associated with this region."
			)
	public  abstract String getCacheLoader() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "cache-writer",
			description = "Returns the cache writer associated with this region."
			)
	public  abstract String getCacheWriter() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "concurrency-level",
			description = "Returns the concurrencyLevel of the entries map. It estimates the maximum number of application threads that will concurrently access this region entry at one time."
			)
	public  abstract int getConcurrencyLevel() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "data-policy",
			description = "<html>Returns the data policy for this region. The data policy specifies how the local cache handles the data for a region.<br/>Valid values: empty, normal, replicate, partition, persistent-replicate, preload.<html>"
			)
	public  abstract String getDataPolicy() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "disk-dir-size",
			description = "Returns the sizes of the disk directories in megabytes."
			)
	public  abstract List<Integer> getDiskDirSize() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "disk-dirs",
			description = "Returns the directories to which the region's data are written."
			)
	public  abstract List<String> getDiskDirs() ;
	
	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "empty",
			description = "Returns true if this region contains no entries."
			)
	public  abstract boolean getRegionIsEmpty() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "destroyed",
			description = "Returns whether this region has been destroyed."
			)
	public  abstract boolean getRegionIsDestroyed() ;

	/**
	 * Counts local entries only, so on a partitioned region this reflects this member's share, not
	 * the whole region.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "regionSize",
			description = "Returns the number of entries present locally in this region."
			)
	public  abstract int getRegionSize() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "region-path",
			description = "Returns the full path of this region starting with a forward slash, followed by the root, including every subregion in the path to this region."
			)
	public  abstract String getRegionFullPath() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "initial-capacity",
			description = "Returns the initial capacity of the entries map."
			)
	public  abstract int getInitCapacity() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "key-constraint",
			description = "Returns the class that the keys in this region are constrained to."
			)
	public  abstract String getKeyConstraint() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "value-constraint",
			description = "Returns the class that the values in this region are constrained to."
			)
	public  abstract String getValueConstraint() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "load-factor",
			description = "Returns the load factor of the entries map."
			)
	public  abstract float getLoadFactor() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "name",
			description = "Returns the name of this region."
			)
	public  abstract String getRegionName() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "publisher",
			description = "Returns whether or not this region is a publisher."
			)
	public  abstract boolean getPublisher() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "scope",
			description = "Returns the scope of the region. It determines how updates to region entries are distributed to the other caches where the region and entry are defined."
			)
	public  abstract String getScope() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "statistics-enabled",
			description = "Returns whether the statistics are enabled for this region and its entries."
			)
	public  abstract boolean getStatisticsEnabled() ;

	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
			alias = "index-disabed",
			description = "Returns whether the indexes have been disabled for this region."
			)
	public  abstract boolean getIndexDisabled() ;

	/**
	 * Looks up one entry: keyType names a class with a constructor taking a single String, and key
	 * is passed to that constructor to build the lookup key. keyType defaults to java.lang.String,
	 * so plain string keys need no type. The value comes back as Object, so its JMX rendering
	 * depends on the value's class.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "Get the entry value by entry key."
			)
	public  abstract Object getEntry_API( 		
			@JMXParameter(alias = "keyType", defaultValue = "java.lang.String", description = "class of entry key. The class must has a construct that takes only one parameter of type java.lang.String, otherwise exception will be thrown out") String type,
			@JMXParameter(alias = "key", defaultValue = "", description="entry key") String key ) throws Exception ;

	/**
	 * Key and value are each built from their strings through the named class's single-String
	 * constructor, and both types default to java.lang.String.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Put a new entry to this region. Only support String type of key and value.",
			impact = 1
			)
	public  abstract void addEntry(
					@JMXParameter(alias = "keyType", defaultValue = "java.lang.String", description = "class of entry key. The class must has a construct that takes only one parameter of type java.lang.String, otherwise exception will be thrown out") String keyType,
					@JMXParameter(alias = "key", defaultValue = "", description="entry key") String key,
					@JMXParameter(alias = "valueType", defaultValue = "java.lang.String", description = "class of entry value. The class must has a construct that takes only one parameter of type java.lang.String, otherwise exception will be thrown out") String valueType,
					@JMXParameter(alias = "value", defaultValue = "", description="entry value") String value
					) throws Exception ;



	/**
	 * Lists keys held on this member only. keyReadableMethod names the method used to render each
	 * key (default toString), topSize caps how many come back (default 10), and random chooses
	 * whether the sample is random. Carries GemfireDataPolicyFilter, as do the other local-only
	 * operations, while listKeys does not.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "List all local keys in this bucket region.",
			filter = GemfireDataPolicyFilter.class)
	public  abstract List<Object> listLocalKeys(
			@JMXParameter(alias = "keyReadableMethod", defaultValue = "toString" , description="readable method for entry key, for example: toString") String keyReadableMethod,
			@JMXParameter(alias = "topSize", defaultValue = "10", description="size") Integer topSize,
			@JMXParameter(alias = "random", defaultValue = "true", description="random or not") boolean random
			) throws Exception ;
	

	/**
	 * Local counterpart of listEntries: each key is rendered with keyReadableMethod and each value
	 * with valueReadableMethod (default objectAsString), giving one String per entry and at most
	 * topSize of them.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "List local entries in this region.",
			filter = GemfireDataPolicyFilter.class)
	public  abstract List<String> listLocalEntries(
			@JMXParameter(alias = "keyReadableMethod", defaultValue = "toString" , description="readable method for entry key, for example: toString") String keyReadableMethod, 			
			@JMXParameter(alias = "valueReadableMethod", defaultValue = "objectAsString", description="readable method for entry value, for example: objectAsString") String valueReadableMethod,
			@JMXParameter(alias = "topSize", defaultValue = "10", description="size") Integer topSize,
			@JMXParameter(alias = "random", defaultValue = "true", description="random or not") boolean random
			) throws Exception ;

	/**
	 * Covers the whole region and carries no data-policy filter; the parameters mean the same as
	 * in listLocalKeys.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "List all keys in this region.")
	public  abstract List<Object> listKeys(
			@JMXParameter(alias = "keyReadableMethod", defaultValue = "toString" , description="readable method for entry key, for example: toString") String keyReadableMethod,
			@JMXParameter(alias = "topSize", defaultValue = "10", description="size") Integer topSize,
			@JMXParameter(alias = "random", defaultValue = "true", description="random or not") boolean random
			) throws Exception;

	/**
	 * Region-wide counterpart of listLocalEntries, with the same parameters and no filter.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "List entries in this region.")
	public  abstract List<String> listEntries(
			@JMXParameter(alias = "keyReadableMethod", defaultValue = "toString" , description="readable method for entry key, for example: toString") String keyReadableMethod, 			
			@JMXParameter(alias = "valueReadableMethod", defaultValue = "objectAsString", description="readable method for entry value, for example: objectAsString") String valueReadableMethod,
			@JMXParameter(alias = "topSize", defaultValue = "10", description="size") Integer topSize,
			@JMXParameter(alias = "random", defaultValue = "true", description="random or not") boolean random
			) throws Exception ;	

	/**
	 * Each key in the comma-separated keys string is built through keyType's single-String
	 * constructor before deletion. Only admin and support may call it, at impact 1.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Delete the entries by keys, separated by \',\'.",
			impact = 1)
	public  abstract List<String> deleteEntries(
			@JMXParameter(alias = "keyType", defaultValue = "java.lang.String", description = "class of entry key. The class must has a construct that takes only one parameter of type java.lang.String, otherwise exception will be thrown out") String keyType,
			@JMXParameter(alias = "keys", defaultValue = "", description="entry keys, separated by \',\'.") String keys
			) throws Exception ;

	/**
	 * Keys are comma-separated as in deleteEntries; readableMethod picks how each value is
	 * rendered (toString by default, or objectAsString), giving one String per value.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "Get the entries value by keys."
			)
	public  abstract List<String> getEntries(
					@JMXParameter(alias = "keyType", defaultValue = "java.lang.String", description = "class of entry key. The class must has a construct that takes only one parameter of type java.lang.String, otherwise exception will be thrown out") String keyType,
					@JMXParameter(alias = "keys", defaultValue = "", description="entry keys, seperated by \',\'.") String keys,
					@JMXParameter(alias = "readableMethod", defaultValue = "toString", description="readable method, can be toString, objectAsString") String readableMethod
					) throws Exception ;

	/**
	 * Takes only an index expression string; the boolean result reports the outcome.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Create a index in the cache server.",
			impact = 1)
	public  abstract boolean addIndex(
					@JMXParameter(alias = "expression", defaultValue = "", description="index expression") String expression
					) throws Exception ;

	/**
	 * Impact 0 and no operator role, unlike listAllIndex below, which operator may call.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Get the initial indexes of this region.",
			impact = 0)
	public  abstract List<String> getInitialIndexes(
					) ;

	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "Get all indexes in this region."
			)
	public  abstract List<String> listAllIndex(
					) ;

	/**
	 * Index names are passed comma-separated in one string; the Object result leaves its content
	 * to the implementation.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Delete specific indexs by the index name, seperate by \',\'.",
			impact = 1
			)
	public  abstract Object deleteIndexs(
			@JMXParameter(alias = "name", defaultValue = "", description="the names of the index, seperate by \',\'.") String name
					) throws Exception ;

	/**
	 * Works on all indexes of the region at once and pairs with enableAllIndex; each returns a
	 * boolean outcome.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Disable indexes in the region.",
			impact = 1
			)
	public  abstract boolean disableAllIndex(
					) throws Exception ;

	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Enable indexes in the region.",
			impact = 1
			)
	public  abstract boolean enableAllIndex(
					) throws Exception ;
	

	/**
	 * Region-wide counterpart of clearLocalRegion, without the data-policy filter.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Clear all entries in the region.",
			impact = 1
			)
	public  abstract void clearRegion(
					) throws Exception ;

	/**
	 * Clears only this member's entries and, like the other local operations, carries
	 * GemfireDataPolicyFilter.
	 */
	@JMXSecurity(role="admin, support")
	@JMXOperation(
			description = "Clear all local entries in the region.",
			filter = GemfireDataPolicyFilter.class,
			impact = 1
			)
	public  abstract void clearLocalRegion(
					) throws Exception ;
	
	/**
	 * The operation is marked with impact 1 even though it only checks for an index.
	 */
	@JMXSecurity(role="admin, support,operator")
	@JMXOperation(
			description = "Check whether index exist or not",
			impact = 1
			)
	public  abstract boolean isIndexExists(
			@JMXParameter(alias = "indexName", defaultValue = "", description="name of index") String indexName
			) throws Exception;


	/**
	 * Takes one key, built through keyType's single-String constructor as in getEntry_API, and
	 * returns a long size for that entry.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "Get the entries value by keys."
			)
	public  abstract long getEntrySize(
					@JMXParameter(alias = "keyType", defaultValue = "java.lang.String", description = "class of entry key. The class must has a construct that takes only one parameter of type java.lang.String, otherwise exception will be thrown out") String keyType,
					@JMXParameter(alias = "key", defaultValue = "", description="entry key") String key
					) throws Exception ;
	

	/**
	 * The byte estimate is a long, which holds sizes beyond the int range that getRegionSize uses
	 * for counts.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXOperation(
			description = "Estimate the region size in bytes."
			)
	public  abstract long estimateRegionDataSize() throws Exception ;


	/**
	 * The only member whose annotation has no description; statistics come back as name-to-value
	 * String pairs.
	 */
	@JMXSecurity(role="admin, support, operator")
	@JMXAttribute(
				alias = "cache-statistics"
			)
	public abstract Map<String, String> getCacheStatistics();

	
}
