/*
 * Holds one GemFire DistributedSystem and Cache for the process in static fields, behind a lazily
 * created singleton. init builds them from a cache XML file and a distributed-system properties
 * file fetched through GemfireConfigFileUtil, while initFromProperties connects with the given
 * properties directly. Each runs its setup once until closeAll resets the flag, and each adopts
 * any cache that already exists instead of creating one. createRegion and getGemfireProperties use
 * the stored fields, so they need a prior init, whereas getCache, getDS, getRegion and the region
 * listings ask CacheFactory for any running cache.
 */
package zallarex.messaging.gemfire.util;

import com.gemstone.gemfire.cache.AttributesFactory;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.util.BridgeClient;
import com.gemstone.gemfire.distributed.DistributedSystem;
import com.gemstone.gemfire.internal.GemFireVersion;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This singleton class is to collect Gemfire system infomation.
 */
public class GemfireResourceRepo {
	/**
	 * Keys in the properties given to init; their values are configuration keys that
	 * GemfireConfigFileUtil resolves to a cache XML file and a properties file.
	 */
	public static final String PROP_KEY_CACHE_FILE = "cache-xml-file";
	public static final String PROP_KEY_PROP_FILE = "ds-prop-file";
	
	public static final String PROP_KEY_SECURITY_USERNAME = "security-username";
	public static final String PROP_KEY_SECURITY_PASSWORD = "security-password";
	
	//for RegionFactory
	public static final String SCOPE = "regionAttr.scope";
	/**
	 * These regionAttr.* keys are read by populateAttributesFactory from the regAttr properties
	 * passed to createRegion.
	 */
	public static final String DATA_POLICY = "regionAttr.datapolicy";
	public static final String ENDPOINTS = "regionAttr.endpoints";
	public static final String READ_TIMEOUT = "regionAttr.readTimeout";
	public static final String RETRY_ATTEMPTS = "regionAttr.retryAttempts";
	public static final String POOL_NAME = "regionAttr.poolName";
	
	private static Logger _log = Logger.getLogger(GemfireResourceRepo.class);
			
	private static DistributedSystem distributedSystem;
	
	private static Cache cache;
	private static GemfireResourceRepo repo;
	/**
	 * Volatile so a value set by one thread is seen by others reading it without a lock; nothing
	 * in this class acts on it.
	 */
	private volatile boolean isServerShuttingDown = false;
	
	//Only do the following steps one time for client process
	private boolean initialized = false;
	
	private GemfireResourceRepo() {
		
	}

	public static synchronized GemfireResourceRepo getRepository() {
		if (repo == null){
			repo = new GemfireResourceRepo();
		}
		return repo;
	}
	
	/**
	 * Runs under the instance lock; if the cache setup throws, initialized stays false and a later
	 * call tries again.
	 */
	public synchronized void init(Properties prop) {
		if (initialized) {
			return;
		}
		checkConnected();
		initialCacheFromFile(prop);
		
		initialized = true;
	}
	
	public synchronized void initFromProperties(Properties prop) {
		if (initialized) {
			return;
		}
		checkConnected();
		initialCacheFromProperties(prop);
		
		initialized = true;
	}
	
	private void checkConnected(){
		//it's possible distributedSystem is disconnected
		if (distributedSystem != null && !distributedSystem.isConnected()) {
			// Dropping handles to a disconnected system means closeAll will skip them, and the
			// setup method that follows reconnects or adopts a running cache.
			distributedSystem = null;
			cache = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static synchronized void initialCacheFromProperties(Properties prop){
		Cache anyCache = null;
		try {
			// getAnyInstance throws when no cache is open, so an exception here simply means none
			// exists.
			anyCache = CacheFactory.getAnyInstance();
		} catch (Exception e) {
		}
		
		// An existing cache wins and prop is ignored entirely.
		if (anyCache != null){
			_log.info("There is alreay a Distributed System. Can't initial another Distributed System with files. Ignore the setting...");
			cache = anyCache;
			distributedSystem = cache.getDistributedSystem();
			return;
		}
		
		// Unlike the file-based path, prop is passed as is, with no security-* merging.
		distributedSystem = DistributedSystem.connect(prop);
		cache = CacheFactory.create(distributedSystem);
	}
	
	@SuppressWarnings("deprecation")
	private static synchronized void initialCacheFromFile(Properties prop){
		String tmpCacheConfigFilePath = null;
		String cacheFileKey = null;
		String dsPropFileKey = null;
		GemfireConfigFileUtil util = GemfireConfigFileUtil.getInstance();
		try {
			Cache anyCache = null;
			try {
				anyCache = CacheFactory.getAnyInstance();
			} catch (Exception e) {
			}
			
			if (anyCache != null){
				_log.info("There is alreay a Distributed System. Can't initial another Distributed System with files. Ignore the setting...");
				cache = anyCache;
				distributedSystem = cache.getDistributedSystem();
				return;
			}
			
			cacheFileKey = prop.getProperty(PROP_KEY_CACHE_FILE);
			dsPropFileKey = prop.getProperty(PROP_KEY_PROP_FILE);
			Properties props = new Properties();
			// The properties file is streamed straight from its URL, while the cache XML is copied
			// to a temp file since cache-xml-file is given as a local path.
			if (dsPropFileKey != null && dsPropFileKey.trim().length() > 0){
				try (InputStream in = util.retrieveAnyFileURL(dsPropFileKey).openStream()) {
					props.load(in);
				}
			}
			if (cacheFileKey != null && cacheFileKey.trim().length() > 0){
				tmpCacheConfigFilePath = util.retrieveAnyFile(cacheFileKey);
				props.setProperty("cache-xml-file", tmpCacheConfigFilePath);
			}
			// Security keys are merged after the file properties are loaded, so file values take
			// priority for the copied security-* keys.
			setupSecurityProperties(prop, props);
			distributedSystem = DistributedSystem.connect(props);
			cache = CacheFactory.create(distributedSystem);
		} catch (Exception e) {
			throw new RuntimeException("Error when initial cache",e);
		} finally {
			// Runs on every exit, including the early return; by then CacheFactory.create has
			// already read the XML, and null arguments make removeTempFile return at once.
			util.removeTempFile(cacheFileKey, tmpCacheConfigFilePath);
		}
	}
	
	private static void setupSecurityProperties(Properties sourceProp, Properties gemfireProp){
		//copy gemfire's security-* prop from gfi config
		Enumeration<?> enumer = sourceProp.propertyNames();
		while(enumer.hasMoreElements()){
			String pKey = (String)enumer.nextElement();
			// Copies a security-* key only when the file did not set it; the Username, Password
			// and security-client-auth-init entries below overwrite without that check. Example:
			// file security-username=a, source security-username=b and Username=c gives c.
			if (pKey.startsWith("security-") && !gemfireProp.containsKey(pKey)){
				gemfireProp.setProperty(pKey, sourceProp.getProperty(pKey));
			}
		}
		if (sourceProp.containsKey("Password")){
			gemfireProp.setProperty(PROP_KEY_SECURITY_PASSWORD, sourceProp.getProperty("Password"));
		}
		
		if (sourceProp.containsKey("Username")){
			gemfireProp.setProperty(PROP_KEY_SECURITY_USERNAME, sourceProp.getProperty("Username"));
		}
		
		if (sourceProp.containsKey("security-client-auth-init")){
			gemfireProp.setProperty("security-client-auth-init", sourceProp.getProperty("security-client-auth-init"));
		}
		
		// Only a debug hint when neither client auth key is set; the properties are left
		// unchanged.
		if (gemfireProp.getProperty("security-client-auth-init", "").trim().length() == 0 &&
		    gemfireProp.getProperty("security-client-authenticator", "").trim().length() == 0 ) 
		{
			_log.debug("Note: The cache instance may be used as client. \n" +
					"If server is requesting Authentication, the client may encounter 'AuthenticationRequiredException: No security-* properties are provided'. \n" +
					"If so, please enable '" + "security-client-auth-init" + "' property in gemfire properties with appropriate setting."
				);
		}
	}
	
	public synchronized void closeAll() {
		// The cache is closed before the system disconnects; the fields and flag are then reset so
		// init or initFromProperties can build a fresh system.
		if (cache != null) {
			cache.close();
		}
		
		if (distributedSystem != null){
			distributedSystem.disconnect();
		}
		cache = null;
		distributedSystem = null;
		initialized = false;
	}
	
	/**
	 * Collects the leaf regions of the cache, keyed by their full path.
	 */
	private Map<String, Region> getRegionMap() {
		Cache cache	= getCache();
		Map<String, Region> regMap = new HashMap<String, Region>();	
		synchronized (cache) {
			Object[] rootRegs = cache.rootRegions().toArray();
			Region rootReg = null;
			for (int i = 0; i < rootRegs.length; i++) {
				rootReg = (Region) rootRegs[i];
				// Keeps only leaf regions. Example: /A with child /A/B and grandchild /A/B/C
				// yields just /A/B/C, while a root with no children is kept itself.
				if (rootReg.subregions(false).size() == 0) {
					regMap.put(rootReg.getFullPath(), rootReg);
				}
				//	all depths
				Object[] subRegs = rootReg.subregions(true).toArray();
				// subregions(true) walks every depth, and each candidate is kept only if it has no
				// direct children of its own.
				for (int j = 0; j < subRegs.length; j++) {
					if (((Region) subRegs[j]).subregions(false).size() == 0) {
						String subRegName = ((Region) subRegs[j]).getFullPath();
						//	did we see it already under a parent?
						if (regMap.get(subRegName) == null) {
							regMap.put(subRegName, (Region) subRegs[j]);
						}
					}
				}
			}
		}
		return regMap;
	}
	
	public static DistributedSystem getDS(){
		return getCache().getDistributedSystem();
	}
	
	public static Cache getCache() {
		return CacheFactory.getAnyInstance();
	}
	
	public String getGemfireVersion() {
		return GemFireVersion.getGemFireVersion(); 
	}
	
	/**
	 * Reads the static field set by init or initFromProperties, not the running cache.
	 */
	public Properties getGemfireProperties() {
		return distributedSystem.getProperties();
	}
	
	public Region[] getRegions() {
		// Order follows the HashMap and is not defined.
		Object[] regions = getRegionMap().values().toArray();
		Region[] reg = new Region[regions.length];

		for (int i = 0; i < reg.length; i++){
			reg[i] = (Region)regions[i];
		}
		return reg;
	}
	
	public Set<String> getRegionNames() {
		// A key view of a freshly built map, so later region changes are not reflected.
		return getRegionMap().keySet();
	}
	
	public Region getRegion(String regName) {
		return getCache().getRegion(regName);
	}
	
	public boolean isServerShuttingDown() {
		return isServerShuttingDown;
	}


	public void setServerShuttingDown(boolean isServerShuttingDown) {
		this.isServerShuttingDown = isServerShuttingDown;
	}



	/**
	 * Create and return the region named by regPath in the cache.
	 * If it is a sub-regin, the parent region will be automatically created.
	 * If the region exist, return it.
	 * 
	 * @param regPath
	 * @param regAttr Properties to specify the attributes to create the region. If null, use the default attribute setting.
	 * @return the region
	 */
	@SuppressWarnings("deprecation")
	public synchronized Region createRegion(String regPath, Properties regAttr){	
		// One factory serves the whole path: parents get only the defaults, and the factory is
		// repopulated with regAttr just before the leaf is created.
		AttributesFactory attrFactory = new AttributesFactory();
		populateAttributesFactory(attrFactory, null);//no attributes for parents
		// Example: "/a/b/c" splits into "", "a", "b", "c"; the loop skips the empty part, looks up
		// or creates "/a" and then "/a/b" under it, and the leaf "c" is handled after the loop.
		String[] regNames = regPath.split("/");
		int len = regNames.length;
		String regName = "";
		Region reg = null, parentReg = null;
		for(int i = 0; i < len - 1; i++){
			if (regNames[i] == null || regNames[i].equals("")){
				continue;
			}
			regName += "/" + regNames[i];
			// Uses the static cache field set during init rather than getCache(), so this needs a
			// prior init.
			reg = cache.getRegion(regName);
			if (reg == null) {
				if (parentReg == null){
					reg = cache.createRegion(regNames[i], attrFactory.create());
				}
				else{
					reg = parentReg.createSubregion(regNames[i], attrFactory.create());
				}
			}
			parentReg = reg;
		}
		
		// An existing leaf is returned unchanged, and regAttr is then not applied.
		reg = cache.getRegion(regPath);
		if (reg == null) {
			populateAttributesFactory(attrFactory, regAttr);
			if (parentReg == null){
				reg = cache.createRegion(regNames[len - 1], attrFactory.create());
			}
			else{
				reg = parentReg.createSubregion(regNames[len - 1], attrFactory.create());
			}
		}
		return reg;
	}
	
	@SuppressWarnings("deprecation")
	private static void populateAttributesFactory(AttributesFactory attrFactory, Properties regAttr){
		// Defaults are applied on every call, so a factory reused from the parents starts from
		// DISTRIBUTED_NO_ACK and NORMAL before regAttr is read.
		attrFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
		attrFactory.setDataPolicy(DataPolicy.NORMAL);
		if (regAttr != null){
			String scope = regAttr.getProperty(SCOPE);
			if (scope != null && !scope.trim().equals("")){
				attrFactory.setScope(Scope.fromString(scope));
			}
			
			String dataPolicy = regAttr.getProperty(DATA_POLICY);
			// Matched case-insensitively against four names, and anything else throws; unlike
			// scope the value is not trimmed, so "replicate " with a trailing space is rejected.
			if (dataPolicy != null && !dataPolicy.equals("")){
				if (dataPolicy.equalsIgnoreCase("EMPTY")){
					attrFactory.setDataPolicy(DataPolicy.EMPTY);
				}
				else if (dataPolicy.equalsIgnoreCase("REPLICATE")){
					attrFactory.setDataPolicy(DataPolicy.REPLICATE);
				}
				else if (dataPolicy.equalsIgnoreCase("PERSISTENT-REPLICATE")){
					attrFactory.setDataPolicy(DataPolicy.PERSISTENT_REPLICATE);
				}
				else if (dataPolicy.equalsIgnoreCase("NORMAL")){
					attrFactory.setDataPolicy(DataPolicy.NORMAL);
				}
				else{
					throw new IllegalArgumentException("Illegal data policy: " + dataPolicy);
				}
			}
			
			String poolName = regAttr.getProperty(POOL_NAME);
			if (poolName != null && !poolName.equals("")){
				attrFactory.setPoolName(poolName);
			}
			
			String endPoints = regAttr.getProperty(ENDPOINTS);
			// Endpoints make a new BridgeClient, configured with endpoints and the optional
			// readTimeout and retryAttempts, become the region's cache loader.
			if (endPoints != null && !endPoints.equals("")){
				Properties prop = new Properties();
				prop.setProperty("endpoints", endPoints);
				if (regAttr.getProperty(READ_TIMEOUT) != null){
					prop.setProperty("readTimeout", regAttr.getProperty(READ_TIMEOUT));
				}
				if (regAttr.getProperty(RETRY_ATTEMPTS) != null){
					prop.setProperty("retryAttempts", regAttr.getProperty(RETRY_ATTEMPTS));
				}
				
				BridgeClient client = new BridgeClient();
				client.init(prop);
				attrFactory.setCacheLoader(client);
			}
			
		}
	}

}
