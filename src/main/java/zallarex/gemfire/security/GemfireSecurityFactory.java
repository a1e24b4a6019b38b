package zallarex.gemfire.security;

import com.gemstone.gemfire.security.AccessControl;
import com.gemstone.gemfire.security.Authenticator;

import zallarex.messaging.gemfire.GemfireConstants;

import org.apache.log4j.Logger;

/**
 * Static factories that GemFire calls from its security properties:
 * 'security-client-authenticator' and 'security-client-accessor'.
 */
public class GemfireSecurityFactory {

	private static final Logger logger = Logger.getLogger(GemfireSecurityFactory.class);

	public static Authenticator clientAuthenticator() {
		return new ServerAuthenticator();
	}

	/**
	 * Wraps the AccessControl named by system property 'security.accessor.control', else
	 * DefaultAccessControl.
	 */
	public static AccessControl clientAccessor() {
		AccessControl control;
		try {
			// Falls back to the default on any failure: the property is unset, the class is
			// missing, it has no public no-argument constructor, or it is not an AccessControl.
			control = (AccessControl) Class.forName(System.getProperty(GemfireConstants.SECURITY_ACCESSOR_CONTROL)).newInstance();
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("can not load access control, use default one...");
			}
			control = new DefaultAccessControl();
		}
		// Whichever control is chosen is always wrapped.
		return new GemfireAccessControl(control);
	}
}
