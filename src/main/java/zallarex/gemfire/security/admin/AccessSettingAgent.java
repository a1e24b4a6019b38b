/*
 * Loads an AccessSettingManager whose class name is read from the security.setting.manager system
 * property, then forwards each settings call to it unchanged. Any failure to load, cast or
 * instantiate that class, including an unset property, falls back to DefaultAccessSettingManager.
 */
package zallarex.gemfire.security.admin;

import zallarex.gemfire.security.auth.UserAuthentication;

import org.apache.log4j.Logger;

public class AccessSettingAgent implements AccessSettingManager {
	/**
	 * Assigned only in init and never reassigned afterwards.
	 */
	private AccessSettingManager accessSettingManager;
	private static Logger logger = Logger.getLogger(AccessSettingAgent.class);

	public AccessSettingAgent() {
		init();
	}

	private void init() {

		try {

			// newInstance needs a public no-argument constructor. A class that does not implement
			// AccessSettingManager fails the cast, and the catch block handles that failure too.
			accessSettingManager = (AccessSettingManager) Class.forName(
					System.getProperty("security.setting.manager"))
					.newInstance();

		} catch (Exception e) {

			if (logger.isDebugEnabled()) {
				logger.debug("can not load access setting, use default one...");
			}
			// Building the default manager can itself throw AuthenticationFailedException when a
			// configured authenticator cannot be loaded. This call sits outside the try, so that
			// exception reaches the caller of the constructor.
			accessSettingManager = new DefaultAccessSettingManager();

		}
	}

	@Override
	public boolean isCSAuthenticationDisabled() {

		return accessSettingManager.isCSAuthenticationDisabled();
	}

	@Override
	public boolean isCSAuthorizationDisable() {
		return accessSettingManager.isCSAuthorizationDisable();
	}

	@Override
	public void disableAuthentication() {

		accessSettingManager.disableAuthentication();
	}

	@Override
	public void disableAuthorization() {

		accessSettingManager.disableAuthorization();
	}

	@Override
	public UserAuthentication getCSAuthenticator() {

		return accessSettingManager.getCSAuthenticator();
	}

	@Override
	public void enableAuthentication() {

		accessSettingManager.enableAuthentication();
	}

	@Override
	public void enableAuthorization() {

		accessSettingManager.enableAuthorization();

	}

	@Override
	public void disablePostGFISecurity() {

		accessSettingManager.disablePostGFISecurity();
	}

	@Override
	public void enablePostGFISecurity() {

		accessSettingManager.enablePostGFISecurity();
	}

	@Override
	public boolean isPostSecurityEnable() {

		return accessSettingManager.isPostSecurityEnable();
	}

}
