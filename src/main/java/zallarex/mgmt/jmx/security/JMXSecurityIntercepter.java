package zallarex.mgmt.jmx.security;

import zallarex.gemfire.config.misc.MisConfigUtil;
import zallarex.gemfire.security.auth.UserAuthentication;
import zallarex.gemfire.security.principal.GemfirePrincipal;

import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * JMX log-in: checks {user, password} through a UserAuthentication and gives a Subject of the
 * user's JMXPrincipal and one principal per role that the authorization whitelist grants the user.
 * The roles are cached per user until reloadWhitelist.
 */
public class JMXSecurityIntercepter implements JMXAuthenticator {
	private static final Logger _log = Logger.getLogger(JMXSecurityIntercepter.class);

	private final UserAuthentication authenticator;

	private final Map<String, Set<Principal>> cachedUserRoles = new ConcurrentHashMap<String, Set<Principal>>();

	public JMXSecurityIntercepter(UserAuthentication authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * Needs an Object[] of at least two items with a String first; further items are ignored. A
	 * null password is passed on as null, any other password as its toString(). Nothing here
	 * checks a result of doAuthenticate, so the Subject is built whenever that call returns.
	 */
	public Subject authenticate(Object credentials) {
		if (!(credentials instanceof Object[]) || ((Object[]) credentials).length < 2
				|| !(((Object[]) credentials)[0] instanceof String)) {
			throw new SecurityException("Credentials {user, password} are required.");
		}
		Object[] userPassword = (Object[]) credentials;
		String user = (String) userPassword[0];
		String password = userPassword[1] == null ? null : userPassword[1].toString();
		authenticator.doAuthenticate(user, password, new Properties());

		Subject subject = new Subject();
		subject.getPrincipals().add(new JMXPrincipal(user));
		subject.getPrincipals().addAll(getUserRoles(user));
		if (_log.isInfoEnabled()) {
			_log.info("JMX user [" + user + "] logged in with roles " + getUserRoles(user));
		}
		return subject;
	}

	/**
	 * Roles are read from the whitelist once per user and kept until reloadWhitelist. A null group
	 * list is cached as an empty set, so that user gets only the JMXPrincipal.
	 */
	private Set<Principal> getUserRoles(String user) {
		Set<Principal> roles = cachedUserRoles.get(user);
		if (roles == null) {
			roles = new HashSet<Principal>();
			List<String> groups = MisConfigUtil.getInstance().getWhiteListUserGroup(user);
			if (groups != null) {
				for (String group : groups) {
					roles.add(new GemfirePrincipal(group));
				}
			}
			cachedUserRoles.put(user, roles);
		}
		return roles;
	}

	/**
	 * Drops the cached roles, so each user's roles are read again at the next log-in.
	 */
	public void reloadWhitelist() {
		cachedUserRoles.clear();
	}

	/**
	 * Returns the live cache, not a copy, so changes to it act on later log-ins.
	 */
	public Map<String, Set<Principal>> getCachedUserRoles() {
		return cachedUserRoles;
	}
}
