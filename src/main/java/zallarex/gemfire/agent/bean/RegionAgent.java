/*
 * Exposes one GemFire region for management: it reads the region's attributes, runs entry
 * operations on it, manages its indexes and estimates its size. Keys and values arrive as strings.
 * parseObject turns them into objects through a cached single-String constructor of a named class.
 * Index work goes to the shared IndexService, keyed by the region's full path, and the disabled
 * flag there blocks the index operations that change things. The constructor registers the region
 * with the size agent and takes a snapshot of its indexes. The local variants run the same listing
 * and clearing code on PartitionRegionHelper.getLocalData(region), which holds only the data this
 * member hosts.
 */
package zallarex.gemfire.agent.bean;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.CacheLoader;
import com.gemstone.gemfire.cache.CacheStatistics;
import com.gemstone.gemfire.cache.CacheWriter;
import com.gemstone.gemfire.cache.EntryNotFoundException;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.cache.query.IndexType;
import com.gemstone.gemfire.internal.cache.AbstractRegion;

import zallarex.gemfire.agent.helper.CommonHelper;
import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.gemfire.common.index.IndexConfig;
import zallarex.gemfire.common.index.IndexService;
import zallarex.gemfire.common.index.IndexServiceImpl;
import zallarex.gemfire.sizeof.RegionSizeOfAgent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * getName supplies the name that ObjectNameFactory's resolver uses for this agent.
 */
public class RegionAgent implements RegionAgentMBean, ObjectNameFactory.ObjectNameResolver {
	
	private static final Logger LOGGER = Logger.getLogger(RegionAgent.class);
	
	/**
	 * A single index service shared by every agent, so index state follows the region path and not
	 * the agent instance.
	 */
	private static IndexService indexService = IndexServiceImpl.getInstance();
	
	
	/**
	 * Static cache from class name to its String constructor, filled lazily by parseObject, so
	 * each class is looked up once per process.
	 */
	private static Map<String, Constructor<?>> constructorMap = new HashMap<String, Constructor<?>>();
	private   String fullpath;
	private   Region region;
	/**
	 * Index descriptions captured once at construction and not refreshed afterwards.
	 */
	private   List<String> expIndexes = new ArrayList<String>();
	private   RegionSizeOfAgent sizeOfAgent = RegionSizeOfAgent.getInstance();
	
	/**
	 * fullpath must be assigned before initExpectedIndexes runs, because that method looks up
	 * indexes by fullpath.
	 */
	public RegionAgent(Region region) {
		this.region = region;
		this.sizeOfAgent.add(region);
		this.fullpath = region.getFullPath(); 
		this.initExpectedIndexes();
		
	}
	
	 /**
	  * Builds a comma-joined list of listener classes and then drops the trailing comma. For
	  * example, two listeners give "class a.X,class b.Y". With no listeners the result is an empty
	  * string.
	  */
	 public String getCacheListener() {
		 StringBuilder builder = new StringBuilder();
		 CacheListener[] listeners = region.getAttributes().getCacheListeners();
		 if (listeners != null && listeners.length > 0) {
			 for (CacheListener listener : listeners) {
				 builder.append(listener.getClass()+",");
			 }
			 builder.deleteCharAt(builder.length()-1);
		 }
		 return builder.toString();
	}
	 
	 /**
	  * Returns the construction-time snapshot; listAllIndex gives the current list.
	  */
	 public List<String> getInitialIndexes() {
		 return expIndexes;
	 }

//	Gateway Methods
	
	public void setGatewayEnable(String opt) throws Exception{
		// Anything other than "true" (case-insensitive) parses as false. With no gateway sender
		// ids, a request to enable throws and a request to disable does nothing.
		boolean enable = Boolean.parseBoolean(opt);
		if(getGatewayHubId()==null || getGatewayHubId().length()==0){
			if(enable){
				throw new Exception("The gateway has no hub id, it can not be enabled.");
			}
		}else{
			// the gateway flag is set on the region's internal field
			Field field = AbstractRegion.class.getDeclaredField("isGatewaySenderEnabled");
			field.setAccessible(true);
			field.set(region, enable);
		}
	}
	
	/**
	 * Returns "N/A" when no sender ids are configured, otherwise the region's flag as "true" or
	 * "false".
	 */
	public String getGatewayEnabled(){
		if(getGatewayHubId()==null || getGatewayHubId().length()==0){
			return "N/A";
		}
		return ""+((AbstractRegion)region).isGatewaySenderEnabled();
	}
	
	public String getGatewayHubId(){
		// An empty sender-id set joins to "", which the gateway methods treat as having no hub.
		return String.join(",", region.getAttributes().getGatewaySenderIds());
	}

//	Getters

	public String getCacheLoader(){
		// Class.toString yields "class pkg.Name"; the result is an empty string when no loader is
		// set.
		CacheLoader loader = region.getAttributes().getCacheLoader();
		return loader==null?"":loader.getClass().toString();
	}
	
	public String getCacheWriter(){
		CacheWriter writer = region.getAttributes().getCacheWriter();
		return writer==null?"":writer.getClass().toString();
	}
	
	public int getConcurrencyLevel(){
		return region.getAttributes().getConcurrencyLevel();
	}
	
	public String getDataPolicy(){
		return region.getAttributes().getDataPolicy().toString();
	}
	
	public List<Integer> getDiskDirSize(){
		List<Integer> list = new ArrayList<Integer>();
		// Sizes are copied in the order the disk directories are configured.
		for(int i:region.getAttributes().getDiskDirSizes()){
			list.add(i);
		}
		return list;
	}
	
	public List<String> getDiskDirs(){
		List<String> list = new ArrayList<String>();
		File[] files = region.getAttributes().getDiskDirs();
		// Returns an empty list when no disk directories are configured.
		if(files!=null && files.length>0){
			for(File file:files){
				list.add(file.getAbsolutePath());
			}
		}
		return list;
	}

	public boolean getRegionIsEmpty(){
		return region.isEmpty();
	}
	
	public boolean getRegionIsDestroyed(){
		return region.isDestroyed();
	}
	
	public int getRegionSize(){
		return region.size();
	}
	
	public String getRegionFullPath(){
		// Cached at construction, so it stays available even after the region is destroyed.
		return fullpath;
	}

	public int getInitCapacity(){
		return region.getAttributes().getInitialCapacity();
	}
	
	public String getKeyConstraint(){
		// An empty string means there is no key constraint.
		Class<?> clazz = region.getAttributes().getKeyConstraint();
		return clazz==null?"":clazz.toString();
	}
	
	public String getValueConstraint(){
		Class<?> clazz = region.getAttributes().getValueConstraint();
		return clazz==null?"":clazz.toString();
	}
	
	public float getLoadFactor(){
		return region.getAttributes().getLoadFactor();
	}
	
	public String getRegionName(){
		return region.getName();
	}
	
	public boolean getPublisher(){
		return region.getAttributes().getPublisher();
	}
	
	public String getScope(){
		return region.getAttributes().getScope().toString();
	}
	
	public boolean getStatisticsEnabled(){
		return region.getAttributes().getStatisticsEnabled();
	}
	
	public boolean getIndexDisabled(){
		// A live check against the index service, unlike the snapshot in getInitialIndexes.
		return indexService.isIndexDisabled(fullpath);
	}

//  Entry operations
	
	public Object getEntry_API(String keyType, String key) throws Exception{
		// rawData is true, so the stored value comes back unconverted and the null method name is
		// never used.
		return getEntry(keyType, key, null,true);
	}
	
	/**
	 * A blank type means String for both key and value; put overwrites any existing value for the
	 * key.
	 */
	public void addEntry(String keyType, String key, String valueType, String value) throws Exception{
		Object entryKey = parseObject(key, keyType);
		 Object entryValue = parseObject(value, valueType);
		 region.put(entryKey, entryValue);
	 }
	
	public List<Object> listKeys(String keyReadableMethod, Integer size,boolean random) throws Exception {
		return listKeys(keyReadableMethod, size, random, region);
	}
	 
	private List<Object> listKeys(String keyReadableMethod, Integer size,boolean random,Region region) throws Exception {
		// size is raised to at least 1. In random mode the iterator skips a random count in [0,
		// keys-size), so a full window of size keys still follows. For example, 10 keys with size
		// 3 start somewhere between key 0 and key 6. Each key is turned into a String through
		// invokeMethod and +"", so the list holds Strings.
		if(size<=0){
			size = 1;
		}
		List<Object> list = new ArrayList<Object>();
		Set<?> set = region.keySet();
		Iterator<?> it = set.iterator();
		int count = 0; 
		
		if((random) && set.size()>size){
			int randomSize = set.size()-size;
			int randomBase = new Random().nextInt(randomSize);
			LOGGER.debug("random is true, keys size="+set.size()+", topSize="+size+", random base="+random);
			while(randomBase>0) {
				it.next();
				randomBase--;
			}
		}
		
		while(it.hasNext() && count < size) {
			++count;
			 Object key = CommonHelper.invokeMethod(it.next(), keyReadableMethod);
			 list.add(key+"");
		}
		return list;
	 }
	
	public List<String> listEntries(String keyReadableMethod,String valueReadableMethod, Integer size,boolean random) throws Exception {
		return listEntries(keyReadableMethod, valueReadableMethod, size, random, region);
	}
	 
	private List<String> listEntries(String keyReadableMethod,String valueReadableMethod, Integer size,boolean random,Region region) throws Exception {
		// Same windowing as listKeys, but over entries, each rendered as "index. key = value".
		if(size<=0){
			size = 1;
		}
		List<String> list = new ArrayList<String>();
		Set<Map.Entry> set = region.entrySet();
		Iterator<Map.Entry> it = set.iterator();
		int count = 0;
		if((random) && (set.size()>size)){
			int randomSize = set.size()-size;
			int randomBase = new Random().nextInt(randomSize);
			LOGGER.info("random is true, entries size="+set.size()+", topSize="+size+", random base="+random);
			while(randomBase>0) {
				it.next();
				randomBase--;
			}
		}
		
		while(it.hasNext() && count < size){
			count++;
			Map.Entry entry = it.next();
			Object key = CommonHelper.invokeMethod(entry.getKey(), keyReadableMethod);
			Object value = CommonHelper.invokeMethod(entry.getValue(), valueReadableMethod);
			// count has already been incremented, so count-1 numbers the lines from zero: "0. k1 =
			// v1".
			list.add((count-1)+". "+key+" = "+value);
		}
		return list;
	 }
	
	public boolean deleteEntry(String keyType,String key) throws Exception {
		// A null key returns false without parsing. An absent key throws EntryNotFoundException
		// from destroy, which is reported as false; any other failure propagates.
		if(key==null){
			return false;
		}
		 Object entryKey = parseObject(key, keyType);
		 boolean result = false;
		 try{
			 region.destroy(entryKey);
			 result = true;
			 
		 }catch(EntryNotFoundException e){
			 result = false;
			 LOGGER.warn("Delete [" + key + "] failed: it doesn't exist in cache.");
		 }
		
		 return result;
	 }
	
	public List<String> deleteEntries(String keyType,String keys) throws Exception {
		List<String> list = new ArrayList<String>();
		// Keys are split on commas without trimming, so " b" is parsed with its leading space. A
		// parse failure in any key aborts the whole call. A null list yields the single result
		// "false".
		if(keys==null){
			list.add("false");
			return list;
		}
		String[] keyArray = keys.split(",");
		for(String key:keyArray){
			boolean result = deleteEntry(keyType, key);
			if(result){
				list.add("Delete "+key+" success.");
				
			}else{
				list.add("Delete "+key+" fail.");
			}
		}
		 
		 return list;
	 }
	
	private Object getEntry(String keyType,String key,String readableMethod,boolean rawData) throws Exception {
		// rawData chooses between the stored value and the result of invoking readableMethod on
		// it.
		if(key==null){
			return null;
		}
		 Object entryKey = parseObject(key, keyType);
		 Object value = region.get(entryKey);
		 
		 if(rawData){
			 return value;
		 }else{
			 return CommonHelper.invokeMethod(value, readableMethod);
		 }
	 }
	
	public List<String> getEntries(String keyType,String keys,String readableMethod) throws Exception {
		List<String> ret = new ArrayList<String>();
		// A null key list returns null rather than an empty list.
		if(keys==null){
			return null;
		}
		String[] keyArray = keys.split(",");
		List<Object> keyList = new ArrayList<Object>();
		for(String k:keyArray){
			 Object entryKey = parseObject(k, keyType);
			 keyList.add(entryKey);
		}
		
		// getAll fetches all keys in one call. Only the values are converted, so the results do
		// not carry their keys.
		Map<?, ?> map = region.getAll(keyList);
		
		for(Object value:map.values()){
			ret.add(CommonHelper.invokeMethod(value, readableMethod)+"");
		}
		 return ret;
	 }
	 
	
//private methods
	private static Object parseObject(String value, String className) throws Exception {
		// Builds an object from text through the class's public constructor taking one String. For
		// example, "42" with "java.lang.Integer" gives Integer 42. A blank or null class name
		// defaults to String, and a null value yields null. Failures are logged and rethrown.
		if(value==null){
			return null;
		}
		if (className == null || className.trim().length() == 0) {
			className = "java.lang.String";
		}
		try {
			className = className.trim();
			Constructor<?> constructor = constructorMap.get(className);
			if (constructor == null) {
				// The class is loaded with the thread's context class loader, so it must be
				// visible to that loader.
				constructor = Thread.currentThread().getContextClassLoader().loadClass(className).getConstructor(String.class);
				constructorMap.put(className,constructor);
			}
			return constructor.newInstance(value);
		}catch (Exception ex) {
			LOGGER.warn("",ex);
			throw ex;
		}
	}
	
	
//Index methods
	
	public boolean addIndex(String expression)throws Exception{
		
		// Index changes are refused while the region's indexes are disabled.
		if(indexService.isIndexDisabled(fullpath)){
			throw new Exception("The indexs have been disabled currently, you can't do any operation except 'listIndex' and 'enableAllIndex'.");
		}
		// A blank expression is rejected; otherwise the index is named after the last dot segment,
		// so "p.address.city" becomes "city". The type is always FUNCTIONAL, and true means
		// createIndex did not throw.
		if(expression.trim().length()==0){
			throw new Exception("not support add index on empty expression");
		}
		IndexType indexType = IndexType.FUNCTIONAL;
		
		String[] names =  expression.split("\\.");
		String name = names[names.length-1];
		
		indexService.createIndex(name, indexType, expression, fullpath);
		return true;
	}
	
	public boolean isIndexExists(String indexName){
		return indexService.indexExists(region.getFullPath(), indexName);
	}
	
	public List<String> listAllIndex(){
		List<String> list = new ArrayList<String>();
		// A live list from the index service, rendered with IndexConfig.toString.
		List<IndexConfig> localIndexList = indexService.listIndexes(fullpath);
		for (IndexConfig c:localIndexList) {
			list.add(c.toString());
		}
		return list;
	}
	
	public Object deleteIndexs(String names)throws Exception{
		List<String> list = new ArrayList<String>();
		if(indexService.isIndexDisabled(fullpath)){
			throw new Exception("The indexs have been disabled currently, you can't do any operation except 'listIndex' and 'enableAllIndex'.");
		}
		// Spaces are removed before splitting, so "a, b" deletes a and b. Names whose deletion
		// returns false are collected, giving for example "Fail to delete indexs: [b]".
		String[] indexNames = names.replaceAll(" ", "").split(",");
		for(String name:indexNames){
			if(!indexService.deleteIndex(fullpath, name)){
				list.add(name);
			}
		}
		String result ="";
		if(list.size()==0){
			result = "All success.";
		}else{
			result = "Fail to delete indexs: "+list.toString();
		}
		return result;
	}
	
	public boolean disableAllIndex() throws Exception{
		// Disabling twice throws; otherwise the service's result is returned.
		if(indexService.isIndexDisabled(fullpath)){
			throw new Exception("The indexs have been disabled currently, you can't do any operation except 'listIndex' and 'enableAllIndex'.");
		}
		return indexService.disableIndexes(fullpath);
		
	}

	public boolean enableAllIndex() throws Exception{
		// Enabling is valid only while the indexes are disabled, and throws otherwise.
		if(!indexService.isIndexDisabled(fullpath)){
			throw new UnsupportedOperationException("The indexes have not been disabled, enabled index fails.");
		
		}else{
			indexService.enableIndexes(fullpath);
		}
		return true;
	}


	@Override
	public void clearRegion() throws Exception {
		RegionHelper.clearRegionData(region);
	}
	
	@Override
	public void clearLocalRegion() throws Exception {
		// Clears only the entries this member hosts locally.
		RegionHelper.clearRegionData(PartitionRegionHelper.getLocalData(region));
		
	}

	@Override
	public Map<String, String> getCacheStatistics() {
		
		// Any Throwable while reading the statistics is swallowed, leaving the map with whatever
		// keys were added before the failure, possibly none.
		SimpleDateFormat sdf= new SimpleDateFormat("MM/dd yyyy HH:mm:ss");
		Map<String,String> map = new HashMap<String,String>();
		try{
			CacheStatistics statistic = region.getStatistics();
			map.put("HitCount",statistic.getHitCount()+"");
			map.put("HitRatio",statistic.getHitRatio()+"");
			map.put("MissCount",statistic.getMissCount()+"");
			map.put("LastModifyTime",sdf.format(new Date(statistic.getLastModifiedTime())));
			map.put("LastAccessTime",sdf.format(new Date(statistic.getLastAccessedTime())));
		}catch(Throwable e){
			
		}
		
		return map;
	}

	@Override
	public String getName() {
		// Produces "type=Region, name=" followed by the region's full path.
		return "type=Region, name=" + fullpath;
	}

	private void initExpectedIndexes(){
		// When the indexes are disabled, the snapshot holds a single message line instead of index
		// descriptions.
		if(indexService.isIndexDisabled(fullpath)){
			expIndexes.add("All indexes have been disabled.");
		}else{
			List<IndexConfig> list = indexService.listIndexes(fullpath);
			
			for(IndexConfig cfg: list){
				expIndexes.add(cfg.toString());
			}
		}
		
	}

	@Override
	public long estimateRegionDataSize() throws Exception {
		// Looks up by full path, matching the region registered with the size agent in the
		// constructor.
		return sizeOfAgent.sizeOfRegion(region.getFullPath());
	}

	@Override
	public long getEntrySize(String keyType, String key) throws Exception {
		// A null key gives 0 without parsing; an absent key passes a null value to sizeOfObject.
		if(key==null){
			return 0L;
		}
		Object entryKey = parseObject(key, keyType);
		Object value = region.get(entryKey);
		
		return sizeOfAgent.sizeOfObject(value);
	}

	@Override
	public List<String> listLocalEntries(String keyReadableMethod,
			String valueReadableMethod, Integer size, boolean random)
			throws Exception {
		
		// Same listing as listEntries, restricted to the data hosted on this member.
		return listEntries(keyReadableMethod, valueReadableMethod, size, random, PartitionRegionHelper.getLocalData(region));
	}

	@Override
	public List<Object> listLocalKeys(String keyReadableMethod, Integer size,
			boolean random) throws Exception {
		
		// Same listing as listKeys, restricted to the keys hosted on this member.
		return listKeys(keyReadableMethod, size, random, PartitionRegionHelper.getLocalData(region));
	}

}
