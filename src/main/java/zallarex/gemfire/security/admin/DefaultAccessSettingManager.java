/*
 * Holds the access switches as instance fields and chooses the client-server authenticator once,
 * in the constructor. Authentication and authorization start enabled. The post-security flag
 * starts from the gemfire.post.security.enable system property, and the enable and disable methods
 * simply overwrite the matching field.
 */
package zallarex.gemfire.security.admin;

import com.gemstone.gemfire.security.AuthenticationFailedException;

import zallarex.gemfire.security.auth.DefaultAuthentication;
import zallarex.gemfire.security.auth.UserAuthentication;

import org.apache.log4j.Logger;

class DefaultAccessSettingManager implements AccessSettingManager {

	private static Logger logger = Logger
			.getLogger(DefaultAccessSettingManager.class);

	private boolean authenticationDisabled = false;
	private boolean authorizationDisabled = false;
	/**
	 * Boolean.parseBoolean returns true only for "true", ignoring case, so any other value that is
	 * set turns the flag off. When the property is unset the default is "true".
	 */
	private boolean enableSecurity = Boolean.parseBoolean(System.getProperty(
			"gemfire.post.security.enable", "true"));

	/**
	 * Package-visible; set in the constructor and returned as-is by getCSAuthenticator.
	 */
	UserAuthentication authenticator = null;

	DefaultAccessSettingManager() {

		try {

			// The named class needs a public no-argument constructor and must implement
			// UserAuthentication.
			authenticator = (UserAuthentication) Class.forName(
					System.getProperty("gemfire.security.authenticator"))
					.newInstance();

		} catch (Exception e) {
			// Only an unset authenticator falls back to the default one, which takes any password.
			if (System.getProperty("gemfire.security.authenticator") != null)
				throw new AuthenticationFailedException("can not load configured gemfire authenticator", e);
			// Reached only when the property is unset, yet the message is still logged at error
			// level.
			logger.error("can not get configured gemfire authenticator load the default one DTI..");
			authenticator = new DefaultAuthentication();

		}

	}

	public UserAuthentication getCSAuthenticator() {
		return authenticator;

	}

	public boolean isCSAuthenticationDisabled() {
		return authenticationDisabled;
	}

	public boolean isCSAuthorizationDisable() {
		return authorizationDisabled;
	}

	public void disableAuthentication() {
		authenticationDisabled = true;

	}

	public void disableAuthorization() {
		authorizationDisabled = true;
	}

	public void enableAuthentication() {

		authenticationDisabled = false;

	}

	public void enableAuthorization() {
		authorizationDisabled = false;
	}

	@Override
	public void disablePostGFISecurity() {
		this.enableSecurity = false;

	}

	@Override
	public void enablePostGFISecurity() {

		this.enableSecurity = true;
	}

	public boolean isPostSecurityEnable() {
		return this.enableSecurity;
	}

}
