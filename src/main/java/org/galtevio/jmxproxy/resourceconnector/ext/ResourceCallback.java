/*
 * Supplies a URL, user name and password as strings.
 */
package org.galtevio.jmxproxy.resourceconnector.ext;

public interface ResourceCallback {
	public String getURL();
	public String getUserName();
	public String getPassword();
}
