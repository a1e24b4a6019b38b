/*
 * Gives an administrative view over one session manager and one settings manager, both supplied by
 * the caller, and forwards each switch and query to the matching manager. It adds two conversions:
 * the user list is cast to a Set of strings, and the authenticator is reported by its class name.
 */
package zallarex.gemfire.security.admin;

import java.util.Set;

public class UserAccessController {

	private AccessSettingManager settingManager;
	private AccessSessionManager sessionManager;

	public UserAccessController(AccessSessionManager sessionManager,
			AccessSettingManager settingManager) {

		this.settingManager = settingManager;
		this.sessionManager = sessionManager;

	}

	public Set<String> listAccessUser() {

		// The cast checks only that the result is a Set; any other type throws ClassCastException
		// here. DefaultAccessSessionManager returns a HashSet of usernames.
		return (Set<String>) sessionManager.listAccessUser();

	}

	public boolean isCSAuthenticationDisabled() {
		return settingManager.isCSAuthenticationDisabled();
	}

	public boolean isCSAuthorizationDisable() {

		return settingManager.isCSAuthorizationDisable();
	}

	public void disableAuthentication() {

		settingManager.disableAuthentication();
	}

	public void disableAuthorization() {

		settingManager.disableAuthorization();

	}

	public void enableAuthentication() {

		settingManager.enableAuthentication();
	}

	public void enableAuthorization() {

		settingManager.enableAuthorization();

	}

	public void enablePostGFISecurity() {

		settingManager.enablePostGFISecurity();
	}

	public void disablePostGFISecurity() {

		settingManager.disablePostGFISecurity();
	}

	public boolean isPostGFISecurityEnable() {
		return settingManager.isPostSecurityEnable();
	}

	public String getCSAuthenticator() {

		// Returns the fully qualified class name rather than the authenticator object.
		return settingManager.getCSAuthenticator().getClass().getName();
	}

	public boolean clearUserRecord() {
		sessionManager.clearAccessUser();

		// Always returns true, because clearAccessUser reports no outcome.
		return true;
	}

}
