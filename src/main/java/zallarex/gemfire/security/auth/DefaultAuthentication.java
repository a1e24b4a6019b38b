/*
 * Accepts any user name and ignores the password and properties. Each call returns a new Subject
 * whose principals are the default set plus a GemfirePrincipal for that name. Subclasses can fill
 * the protected sets to add principals and credentials.
 */
package zallarex.gemfire.security.auth;

import zallarex.gemfire.security.principal.GemfirePrincipal;

import java.security.Principal;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

public class DefaultAuthentication implements UserAuthentication {

	protected Set<Principal> defaultPrincipals = new HashSet<Principal>();

	protected Set pubCredentials = new HashSet();

	protected Set privCredentials = new HashSet();

	public DefaultAuthentication() {

	}

	public Subject doAuthenticate(String userName, String password, Properties p)
			throws SecurityException {

		// Copying the default set keeps each caller's user principal out of the shared field.
		Set<Principal> principals = new HashSet<Principal>(defaultPrincipals);
		principals.add(new GemfirePrincipal(userName));

		return new Subject(false, principals, pubCredentials, privCredentials);

	}

	public void init(Properties prop) {

	}

}
