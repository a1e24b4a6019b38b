/*
 * Wraps DefaultAuthentication so that every doAuthenticate call raises a static, JVM-wide counter
 * before delegating, which lets tests tell whether a log-in really reached authentication.
 */
package zallarex.gemfire.security;

import zallarex.gemfire.security.auth.DefaultAuthentication;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Subject;

/**
 * Counts the log-ins that really reach the authentication.
 */
public class CountingAuthentication extends DefaultAuthentication {

	static final AtomicInteger count = new AtomicInteger();

	public Subject doAuthenticate(String userName, String password, Properties p) throws SecurityException {
		count.incrementAndGet();
		return super.doAuthenticate(userName, password, p);
	}
}
