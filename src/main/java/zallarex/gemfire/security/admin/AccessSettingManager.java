/*
 * Contract for the switches that control client-server authentication, client-server authorization
 * and post-security, plus access to the authenticator used for client-server logins.
 */
package zallarex.gemfire.security.admin;

import zallarex.gemfire.security.auth.UserAuthentication;

public interface AccessSettingManager {

	public UserAuthentication getCSAuthenticator();

	public boolean isCSAuthenticationDisabled();

	public boolean isCSAuthorizationDisable();

	public void enableAuthentication();

	public void enableAuthorization();

	public void disableAuthentication();

	public void disableAuthorization();
	
	public void enablePostGFISecurity();
	
	public void disablePostGFISecurity();

	public boolean isPostSecurityEnable();
}
