/*
 * An IDescripter whose getValue always returns null, so it supplies no description.
 */
package zallarex.mgmt.jmx.descripter;

public class DefaultDescripter implements IDescripter {

	@Override
	public String getValue() {
		return null;
	}

}
