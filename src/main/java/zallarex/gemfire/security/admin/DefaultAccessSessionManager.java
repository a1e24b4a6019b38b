/*
 * Keeps an in-memory map from each username to the password last registered for it, and builds
 * principals from that map. register and unregister write under a fair lock, while getPrincipal
 * and listAccessUser read the concurrent map without locking. sessionExpire returns false whatever
 * names it is given.
 */
package zallarex.gemfire.security.admin;

import zallarex.gemfire.security.principal.GemfirePrincipalGenerator;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

class DefaultAccessSessionManager implements AccessSessionManager {

	private ReentrantLock lock = new ReentrantLock(true);

	/**
	 * ConcurrentHashMap rejects null keys and values. A register call missing security-username or
	 * security-password therefore throws NullPointerException, and so does an unregister call
	 * missing security-username.
	 */
	private Map<String, String> accessMap = new ConcurrentHashMap<String, String>();

	public void clearAccessUser() {
		accessMap.clear();
	}

	public Principal register(Properties prop) {

		try {

			// tryLock waits at most five seconds and may return false without acquiring the lock.
			// For that reason the finally block unlocks only when isHeldByCurrentThread is true.
			lock.tryLock(5, TimeUnit.SECONDS);

			String username = prop.getProperty("security-username");

			// Registering the same username again replaces its stored password.
			accessMap.put(username, prop.getProperty("security-password"));

			return GemfirePrincipalGenerator.getInstance().generatePrincipals(
					username);

		} catch (InterruptedException e) {

			// An interrupt during the wait for the lock happens before the put, so nothing is
			// stored and null is returned.
			return null;
		}

		finally {

			if (lock.isHeldByCurrentThread())
				lock.unlock();

		}
	}

	public boolean sessionExpire(String... usernames) {

		return false;
	}

	public Object listAccessUser() {

		// Copies the keys into a new set, so later register or unregister calls do not change the
		// returned value.
		return new HashSet<String>(accessMap.keySet());

	}

	public Principal getPrincipal(
			Properties args) {

		String username = args.getProperty("security-username");
		String password = args.getProperty("security-password");

		String cachedPassword = accessMap.get(username);

		// Example: with stored password s, supplying s yields a principal. Supplying anything
		// else, or naming an unregistered user, yields null.
		if (cachedPassword != null && cachedPassword.equals(password)) {

			return GemfirePrincipalGenerator.getInstance()
					.generatePrincipals(username);
		}

		else {

			return null;
		}

	}

	public void unregister(Properties prop) {

		try {

			lock.tryLock(5, TimeUnit.SECONDS);

			accessMap.remove(prop.getProperty("security-username"));
		} catch (InterruptedException e) {

			return;
		} finally {

			if (lock.isHeldByCurrentThread())
				lock.unlock();

		}
	}

}
