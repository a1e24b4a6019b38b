/*
 * Contract for a pluggable authenticator: init receives configuration, and doAuthenticate turns a
 * name and password into a Subject or throws SecurityException.
 */
package zallarex.gemfire.security.auth;

import java.util.Properties;

import javax.security.auth.Subject;

public interface UserAuthentication {

	public Subject doAuthenticate(String userName, String password,
			Properties args) throws SecurityException;

	public void init(Properties props);
}
