package zallarex.mgmt.jmx.descripter;

/**
 * 
 * The descripter to use for the description of MBean
 * or any other purpose.
 *
 */
public interface IDescripter {

	/**
	 * Return the description of the method.
	 * @return the description of the method.
	 */
	public String getValue();
	
}
