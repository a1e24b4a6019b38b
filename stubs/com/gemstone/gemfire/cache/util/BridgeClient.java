/*
 * Stand-in for GemFire's old com.gemstone.gemfire.cache.util.BridgeClient, which this GemFire no
 * longer has. As a region's cache loader it fetches a missing key's value from the region of the
 * same path on the cache server(s) named by "endpoints" (name=host:port[,...]), through a client
 * Pool (GemFire's public client API) with the given "readTimeout" and "retryAttempts".
 */
package com.gemstone.gemfire.cache.util;

import com.gemstone.gemfire.cache.CacheLoader;
import com.gemstone.gemfire.cache.CacheLoaderException;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.LoaderHelper;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.PoolFactory;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.SelectResults;

import java.util.Iterator;
import java.util.Properties;

public class BridgeClient implements CacheLoader, Declarable {

	private Properties props;

	public void init(Properties props) {
		this.props = props;
	}

	public Object load(LoaderHelper helper) throws CacheLoaderException {
		String oql = "SELECT e.value FROM " + helper.getRegion().getFullPath() + ".entrySet e WHERE e.key = $1";
		try {
			SelectResults res = (SelectResults) getPool(props).getQueryService().newQuery(oql)
					.execute(new Object[] { helper.getKey() });
			Iterator it = res.iterator();
			return it.hasNext() ? it.next() : null;
		} catch (Exception e) {
			throw new CacheLoaderException("load of " + helper.getKey() + " from " + props.getProperty("endpoints") + " failed", e);
		}
	}

	private static synchronized Pool getPool(Properties props) {
		String name = "BridgeClient[" + props.getProperty("endpoints") + ";" + props.getProperty("readTimeout")
				+ ";" + props.getProperty("retryAttempts") + "]";
		Pool pool = PoolManager.find(name);
		if (pool == null) {
			PoolFactory factory = PoolManager.createFactory();
			for (String endpoint : props.getProperty("endpoints").split(",")) {
				String hostPort = endpoint.substring(endpoint.indexOf('=') + 1).trim();
				int colon = hostPort.lastIndexOf(':');
				factory.addServer(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
			}
			if (props.getProperty("readTimeout") != null) {
				factory.setReadTimeout(Integer.parseInt(props.getProperty("readTimeout")));
			}
			if (props.getProperty("retryAttempts") != null) {
				factory.setRetryAttempts(Integer.parseInt(props.getProperty("retryAttempts")));
			}
			pool = factory.create(name);
		}
		return pool;
	}

	public void close() {
	}
}
