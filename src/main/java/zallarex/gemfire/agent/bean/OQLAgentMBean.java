package zallarex.gemfire.agent.bean;

import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;

/**
 * An OQLAgentMBean interface is used to maintain GemFire OQL.
 */
@JMXMBean(domain = "GFI_Gemfire", name = "OQL", description = "OQL MBean, execute query/delete oql.")
public interface OQLAgentMBean {

	/**
	 * execute query oql.
	 * 
	 * @param oql
	 * @param readableMethod
	 * @param topsize
	 */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "Execute a query oql, for example: select from /root/test where ...", impact = 1)
	public List<String> executeQuery(
			@JMXParameter(alias = "OQL", defaultValue = "", description = "For example: select from /root/testRegion where ...") String oql,
			@JMXParameter(alias = "readableMethod", defaultValue = "objectAsString", description = "readable method on the result entry") String readableMethod,
			@JMXParameter(alias = "topSize", defaultValue = "10", description = "return size") Integer topsize)
			throws Exception;

	/**
	 * execute query oql.
	 * 
	 * @param oql
	 * @param topsize
	 */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "Execute a query oql, for example: select from /root/test where ...", impact = 1)
	public List<String> executeQuery(
			@JMXParameter(alias = "OQL", defaultValue = "", description = "For example: select from /root/testRegion where ...") String oql,
			@JMXParameter(alias = "topSize", defaultValue = "10", description = "return size") Integer topsize)
			throws Exception;

}
