package zallarex.gemfire.common.index;

import com.gemstone.gemfire.cache.query.IndexType;

import java.util.List;

/**
 * The interface that a session can use the query/index service.
 * 
 */
public interface IndexService {

	/**
	 * The from clause is also used as the region path when checking whether the index already
	 * exists.
	 */
	public void createIndex(String name, IndexType type, String expression, String fromclause) throws Exception;

	public boolean deleteIndex(String region, String indexName);

	/**
     * Disable all the indexes currently active on the given region(fullpath).
	 * 
     * @param fullpath
     *            the full path of region.
	 */
	public boolean disableIndexes(String fullpath);

	/**
	 * Disable all the indexes in cache.
	 */
	public boolean disableAllIndexes();

	/**
     * Re-enable all the disabled indexes on given region(fullpath).
	 * 
     * @param fullpath
     *            full path of region.
	 */
	public boolean enableIndexes(String fullpath) throws Exception;

	/**
	 * Re-enable all the disabled indexes in cache, with the configuration saved before the disable operation.
	 */
	public boolean enableAllIndexes() throws Exception;

	/**
     * Disable a index on a region.
	 * 
     * @param region
     *            full path of region
     * @param name
     *            name of index
     * @return whether the disable operation succeed
	 */
	boolean disableIndex(String region, String name);

	/**
     * Re-enable the disabled index on a region.
	 * 
     * @param region
     *            full path of region
     * @param name
     *            name of index
	 */
	public boolean enableIndex(String region, String name) throws Exception;

	/**
     * List all the indexes that was disabled.
	 * 
     * @param region
     *            region full path
	 */
	public List<IndexConfig> listDisabledIndexes(String region);

	/**
	 * Lists the indexes currently active on the region (full path).
	 */
	List<IndexConfig> listIndexes(String region);

	/**
     * Whether there was any index disabled.
	 * 
     * @param fullPath
     *            full path of region
	 */
	public boolean isIndexDisabled(String fullPath);

	/**
	 * Lookup is by exact, case-sensitive index name.
	 */
	public boolean indexExists(String region, String indexName);
}
