/*
 * Chooses one AccessSessionManager implementation when the agent is constructed and passes every
 * session call to it unchanged. The class name is read from a system property. If that property is
 * unset, or the class cannot be loaded, cast or instantiated, the in-package default manager is
 * used instead.
 */
package zallarex.gemfire.security.admin;

import zallarex.messaging.gemfire.GemfireConstants;

import java.security.Principal;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AccessSessionAgent implements AccessSessionManager {
	/**
	 * Package-visible and set only by init, so each agent owns its own delegate.
	 */
	AccessSessionManager sessionManager;
	private static Logger logger = Logger.getLogger(AccessSessionAgent.class);

	public AccessSessionAgent() {
		init();
	}

	private void init() {

		try {

			// An unset property makes Class.forName fail. That failure reaches the catch block
			// like any other loading error.
			sessionManager = (AccessSessionManager) Class.forName(
					System.getProperty(GemfireConstants.SECURITY_SESSION_MANAGER)).newInstance();

		} catch (Exception e) {

			if (logger.isDebugEnabled()) {
				logger.debug("can not load access session, use default one...");
			}
			// The fallback is logged only at debug level, so it goes unnoticed unless debug
			// logging is on.
			sessionManager = new DefaultAccessSessionManager();

		}
	}

	public Principal register(Properties prop) {
		return sessionManager.register(prop);
	}

	public boolean sessionExpire(String... usernames) {
		return sessionManager.sessionExpire(usernames);

	}

	public void clearAccessUser() {
		sessionManager.clearAccessUser();

	}

	public Object listAccessUser() {
		return sessionManager.listAccessUser();
	}

	public Principal getPrincipal(Properties args) {
		return sessionManager.getPrincipal(args);
	}

	public void unregister(Properties prop) {
		sessionManager.unregister(prop);

	}

}
