/*
 * Identifies the caller of a JMX request and checks roles, using the JAAS Subject bound to the
 * current access-control context. The user name comes from the first JMXPrincipal, and roles are
 * the names of all the Subject's principals. hasPermission grants access when no roles are
 * required or there is no Subject. It denies access when the user is unknown or no principal names
 * exist, and otherwise grants it if any role matches.
 */
package zallarex.mgmt.jmx.util;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

public final class JMXAuthorizationHelper 
{
	private static final Logger _log = Logger.getLogger(JMXAuthorizationHelper.class);

	private static final String UNKNOWN_USR = "N/A";

	public static final String MBEAN_SECURITY = "security";
	public static final String ATTRIBUTE_READ_SECURITY = "security.get"; 
	public static final String ATTRIBUTE_WRITE_SECURITY = "security.set";
	public static final String OPERATION_SECURITY = "security";

	/**
	 * Same check, but a denial throws SecurityException instead of returning false.
	 */
	public static void checkPermission(List<String> available) throws SecurityException {
		hasPermission(available, true);
	}

	public static boolean hasPermission(List<String> available, boolean throwError) throws SecurityException {
		if (_log.isDebugEnabled()) {
			_log.debug("Checking Permission...");
		}

		// An empty list of required roles allows every caller.
		if (available.isEmpty()) {
			if (_log.isDebugEnabled()) {
				_log.debug("No role defined for this operation.");
			}
			return true;
		} 

		if (_log.isDebugEnabled()) {
			_log.debug("Required role(s): " + available);
		}        

		// No Subject is treated as security switched off, so access is granted.
		Subject sbj = Subject.getSubject(AccessController.getContext());

		if (sbj == null) {
			if (_log.isDebugEnabled()) {
				_log.debug("Security is not enabled.");
			}
			return true;
		}

		String usr = getCurrentUsr();
		if (usr.equals(UNKNOWN_USR)) {
			if (throwError) {
				throw new SecurityException("Permission denied, get user profile failed.");
			}
			return false;
		}

		Set<String> roles = getCurrentUsrEffectiveRoles();
		if (roles == null) {
			if (_log.isDebugEnabled()) {
				_log.debug("Security is not enabled.");
			}
			return true;
		}
		if (roles.size() == 0) {
			if (throwError) {
				throw new SecurityException("Permission denied, user [" + usr + "] is not defined.");
			}
			return false; 
		}

		if (_log.isDebugEnabled()) {
			_log.debug("User role(s): " + roles);
		}       

		for (String role : roles) {
			// The role is the part before the first "/", upper-cased, so the available names must
			// be upper-case. E.g. a principal "admin/eu" becomes "ADMIN" and matches ["ADMIN",
			// "SUPPORT"]. The user's own JMXPrincipal name is also tried this way.
			String roleName = role.split("/")[0];
			if (available.contains(roleName.toUpperCase())) {
				return true;
			}
		}

		if (throwError) {
			// The message lists the full principal set, not the effective role names.
			throw new SecurityException("Permission denied, required roles: " + available + " for user: [" + usr + "] who has roles: " + getCurrentUsrRoles());
		}
		return false;
	}

	/**
	 * Returns "N/A" when there is no Subject or no JMXPrincipal; with several, the first in set
	 * iteration order is used.
	 */
	public static String getCurrentUsr() {
		String usr = UNKNOWN_USR;

		Subject sbj = Subject.getSubject(AccessController.getContext());
		if (sbj != null) {
			Iterator iterator = sbj.getPrincipals(JMXPrincipal.class).iterator();
			if (iterator.hasNext()) {
				JMXPrincipal principal = (JMXPrincipal) iterator.next();
				usr = principal.getName();
			}
		}

		return usr;
	}

	public static Set<Principal> getCurrentUsrRoles() {
		Subject sbj = Subject.getSubject(AccessController.getContext());
		// Subject.getPrincipals returns the Subject's own set, so changes to it affect the
		// Subject.
		return (sbj == null) ? null : sbj.getPrincipals();
	}

	public static Set<String> getCurrentUsrEffectiveRoles() {
		Set<Principal> principals = getCurrentUsrRoles();
		// no subject means security is not enabled
		if (principals == null) {
			return null;
		}
		// Case-insensitive and sorted, so "Admin" and "ADMIN" collapse into one entry.
		Set<String> roles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Principal r : principals) {
			roles.add(r.getName());
		}
		return roles;
	}
}
