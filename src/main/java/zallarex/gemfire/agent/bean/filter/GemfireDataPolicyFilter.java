/*
 * Accepts a region MBean only when its data policy is PARTITION or PERSISTENT_PARTITION, compared
 * ignoring case; any other policy returns false.
 */
package zallarex.gemfire.agent.bean.filter;

import zallarex.gemfire.agent.bean.RegionAgentMBean;
import zallarex.mgmt.jmx.filter.IMBeanFilter;

public class GemfireDataPolicyFilter implements IMBeanFilter<RegionAgentMBean> {

	public boolean filter(RegionAgentMBean mbean) {
		
		if (mbean.getDataPolicy().equalsIgnoreCase("PERSISTENT_PARTITION") || mbean.getDataPolicy().equalsIgnoreCase("PARTITION")) {
			return true;
		}
		return false;
	}

}
