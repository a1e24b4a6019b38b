/*
 * Removes indexes from a GemFire QueryService and can rebuild them later. Disabling records an
 * IndexConfig for each removed index in disabledIndexMap under its region's full path; enabling
 * re-creates indexes from those configs and keeps only the configs that failed. Every method that
 * reads or changes the map is synchronized on the instance. Region paths go through getRegion,
 * which throws IllegalArgumentException for an unknown path.
 */
package zallarex.gemfire.common.index;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.Index;
import com.gemstone.gemfire.cache.query.IndexType;
import com.gemstone.gemfire.cache.query.QueryService;

import zallarex.messaging.gemfire.util.GemfireResourceRepo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IndexServiceImpl implements IndexService {
	private static final Logger logger = Logger.getLogger(IndexServiceImpl.class);
	/**
	 * Each list holds the configs removed and not yet re-created. getIndexList adds empty entries,
	 * and no method removes a key.
	 */
	private Map<String, List<IndexConfig>> disabledIndexMap = new HashMap<String, List<IndexConfig>>();
	private QueryService qs;
	private Cache cache;
	private static IndexService inst = null;

	/**
	 * The first call needs GemfireResourceRepo to already hold a cache.
	 */
	public static synchronized IndexService getInstance() {
		if (inst == null) {
			Cache c = GemfireResourceRepo.getCache();
			inst = new IndexServiceImpl(c, c.getQueryService());
		}
		return inst;
	}

	IndexServiceImpl(Cache cache, QueryService qs) {
		this.cache = cache;
		this.qs = qs;
	}

	@Override
	public void createIndex(String name, IndexType type, String expression, String fromclause) throws Exception {
		// Creation is skipped when an index with the same name already exists, so enabling one
		// twice is harmless. The region path is the from clause's first word, before any iterator
		// alias.
		if (!indexExists(fromclause.trim().split("\\s+")[0], name)) {
			qs.createIndex(name, type, expression, fromclause);
		}
	}

	@Override
	public boolean indexExists(String region, String indexName) {
		Collection<Index> indexes = qs.getIndexes(getRegion(region));
		// A null collection counts as empty. Names match case-sensitively here, unlike
		// enableIndex.
		for (Index index : indexes == null ? new ArrayList<Index>() : indexes) {
			if (index.getName().equals(indexName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deleteIndex(String region, String indexName) {
		// No config is recorded, so a deleted index cannot be re-enabled.
		Index index = qs.getIndex(getRegion(region), indexName);
		if (index == null) {
			throw new IllegalArgumentException("No such index:" + indexName + " in region [" + region + "].");
		}
		qs.removeIndex(index);
		return true;
	}

	@Override
	public synchronized boolean disableIndexes(String fullpath) {

		// The map entry is created before getRegion runs, so an unknown path still leaves an empty
		// list in the map.
		List<IndexConfig> list = getIndexList(fullpath);

		Collection<Index> indexes = qs.getIndexes(getRegion(fullpath));
		if (indexes != null && indexes.size() > 0) {
			for (Index index : indexes) {
				qs.removeIndex(index);
				list.add(new IndexConfig(index));
			}
			return true;
		} else {
			logger.info("No index on region [" + fullpath + "] to be disabled.");
			return false;
		}
	}

	@Override
	public synchronized boolean disableAllIndexes() {
		Collection<Index> indexes = qs.getIndexes();
		if (indexes != null && indexes.size() != 0) {
			for (Index index : indexes) {
				qs.removeIndex(index);
				// Configs are grouped by each index's own region path, so enableIndexes and
				// enableAllIndexes find them under that key.
				String region = index.getRegion().getFullPath();
				List<IndexConfig> list = getIndexList(region);
				list.add(new IndexConfig(index));
			}
			return true;
		}
		logger.warn("There is no index in this cache, disable index in cache fail.");
		return false;
	}

	@Override
	public synchronized boolean enableIndexes(String fullpath) throws Exception {
		Exception ex = null;
		List<IndexConfig> config = getIndexList(fullpath);

		// Removals go to this copy, leaving the loop over config undisturbed. With three configs
		// where only the second fails, the stored list ends up holding just the second, and that
		// exception is thrown after all three have been tried.
		List<IndexConfig> list = new ArrayList<IndexConfig>(config);
		if (config.size() > 0) {
			for (IndexConfig index : config) {
				try {
					createIndex(index);
					list.remove(index);
				} catch (Exception e) {
					ex = e;
				}
			}
			disabledIndexMap.put(fullpath, list);
			// If several configs fail, only the last exception is thrown.
			if (ex != null)
				throw ex;
			return true;
		} else {
			logger.info("No Index " + fullpath + " have been disabled.");
		}
		return false;
	}

	@Override
	public synchronized boolean enableAllIndexes() throws Exception {
		boolean res = true;
		for (String path : disabledIndexMap.keySet()) {
			// Every path is enabled; the result is false if any path returns false, for example
			// one whose list is already empty.
			res = enableIndexes(path) && res;
		}
		return res;
	}


	@Override
	public synchronized boolean disableIndex(String region, String name) {
		List<IndexConfig> list = getIndexList(region);

		Index index = qs.getIndex(getRegion(region), name);

		if (index != null) {
			qs.removeIndex(index);
			list.add(new IndexConfig(index));
		} else {
			logger.info("No index [" + name + "] on region [" + region + "] to be disabled.");
			return false;
		}
		return true;
	}

	@Override
	public synchronized boolean enableIndex(String region, String name) throws Exception {
		List<IndexConfig> config = getIndexList(region);
		IndexConfig cf = null;
		for (IndexConfig index : config) {
			// The first config whose name matches, ignoring case, is chosen.
			if (index.getName().equalsIgnoreCase(name)) {
				cf = index;
				break;
			}
		}
		if (cf != null) {
			// If creation throws, the config stays in the list and can be retried.
			createIndex(cf);
			config.remove(cf);
			return true;
		} else {
			logger.info("There is no disabled index [" + name + "] on reigon[" + region + "].");
		}
		return false;
	}

	@Override
	public synchronized List<IndexConfig> listDisabledIndexes(String region) {
		List<IndexConfig> list = disabledIndexMap.get(region);
		// A copy is returned, so callers cannot change the stored list.
		return list == null ? new ArrayList<IndexConfig>() : new ArrayList<IndexConfig>(list);
	}

	@Override
	public List<IndexConfig> listIndexes(String region) {
		List<IndexConfig> list = new ArrayList<IndexConfig>();
		Collection<Index> indexes = qs.getIndexes(getRegion(region));
		if (indexes != null && indexes.size() > 0) {
			for (Index index : indexes) {
				list.add(new IndexConfig(index));
			}
		}
		return list;
	}

	@Override
	public synchronized boolean isIndexDisabled(String fullPath) {
		List<IndexConfig> list = disabledIndexMap.get(fullPath);
		// A path whose list has been emptied by re-enabling reports false.
		return list != null && list.size() > 0;
	}

	Region getRegion(String path) {
		Region res = cache.getRegion(path);
		if (res == null) {
			throw new IllegalArgumentException("Invalid region path [ " + path + "].");
		}
		return res;
	}

	private List<IndexConfig> getIndexList(String region) {
		// All callers are synchronized, which keeps this get-or-create step consistent.
		List<IndexConfig> list = disabledIndexMap.get(region);
		if (list == null) {
			list = new ArrayList<IndexConfig>();
			disabledIndexMap.put(region, list);
		}
		return list;
	}

	/**
	 * Goes through the public createIndex, so a config is skipped when an index with that name
	 * already exists.
	 */
	private void createIndex(IndexConfig cfg) throws Exception {
		createIndex(cfg.getName(), cfg.getType(), cfg.getExpression(), cfg.getFromclause());
	}
}
