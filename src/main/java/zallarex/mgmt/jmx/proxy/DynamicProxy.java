package zallarex.mgmt.jmx.proxy;

import java.io.Closeable;

/**
 * A tagging interface to tell the <tt>ProxyHandler</tt>
 * class with additional information.
 */
public interface DynamicProxy extends Closeable{
	
	/**
	 * Get the specific JMX attribute.
	 * @param att	The attribute name.
	 * @return	The attribute Object instance.
	 * @throws Exception	if Any.
	 */
	public Object getAttribute(String att) throws Exception;
	
	/**
	 * Set the specific JMX attribute.
	 * @param att	the attribute name. 
	 * @param val	the attribute value.
	 * @throws Exception	if fails- invalid data type, read-only attribute
	 * 						, cannot found the attribute...
	 */
	public void setAttribute(String att, Object val) throws Exception;
	
	/**
	 * Invoke the specific operation on the MBean.
	 * @param actName	The action name.
	 * @param para		The parameters.
	 * @param sig		The signature.
	 * @return	the returned object of the action.
	 * @throws Exception	if fails.
	 */
	public Object invoke(String actName, Object[] para, String[] sig) throws Exception;
	
}
