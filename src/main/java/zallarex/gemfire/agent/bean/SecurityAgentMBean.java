/*
 * Declares the security management interface an agent exposes over JMX. Its read-only attributes
 * report the caller's name and roles and show whether authentication, authorization, the security
 * controller and gemfire security are on or off. Its operations switch those states, reload or
 * inspect cached user data, list users and clear sessions. Every member carries a JMX description.
 * All but the three getters at the top also carry a JMXSecurity role list. Implementations supply
 * the behaviour, so this type fixes only names, types and annotation metadata.
 */
package zallarex.gemfire.agent.bean;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.Set;

/**
 * Exposed JMX interface for security
 *
 */
@JMXMBean(domain = "GFI_Gemfire", name = "Security", description = "JMX Security MBean, modify the JMX/Gemfire security configurations.")
public interface SecurityAgentMBean {

	/**
	 * Returns the effective roles, a narrower view than getCurrentAllRoles below, which reports
	 * all roles of the same user.
	 */
	@JMXAttribute(description = "Show current user's effective role")
	public Set<String> getCurrentRoles();

	/**
	 * This getter and its two neighbours have no JMXSecurity annotation, unlike every other member
	 * here.
	 */
	@JMXAttribute(description = "Show current user's name")
	public String getCurrentUser();

	@JMXAttribute(description = "Show current user's all roles")
	public Set<String> getCurrentAllRoles();

	/**
	 * The alias publishes this getter as the attribute controllerEnable. Admin or support may read
	 * it, but only the admin-only operations below change it.
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(alias = "controllerEnable", description = "security controller enable or not, it will decide whether you can do the security operation "
			+ "in jmx")
	public boolean getControllerEnabled();

	/**
	 * Returns a boolean result to the caller. The matching disable operation below has the same
	 * admin role and impact value.
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "enableSecurityController", impact = 1)
	public boolean enableController();

	@JMXSecurity(role = "admin")
	@JMXOperation(description = "disableSecurityController", impact = 1)
	public boolean disableController();

	/**
	 * Admin only. Going by its description, the cache that getJMXCachedRoles reads is emptied here
	 * and refilled as users log in again.
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "Clear all cached user information and reload the config file which contains the user names, roles and ip addresses that will override the current config.", impact = 1)
	public void reloadJMXSecurityUsers();

	/** Get cached roles */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "Get all cached roles in memory, when a user firstly login, the user infomation such as roles, groups will be "
			+ "cached in order to lower the login time next time, this cache can be cleared by [reloadJMXSecurityUsers].", impact = 0)
	public Set<String> getJMXCachedRoles();

	/**
	 * get jmx Security Groups, the roles currently used for jmx authentication
	 */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "Get all defined roles currently used for JMX authentication.", impact = 0)
	public Set<String> getJMXSecurityGroups();

	/**
	 *
	 * @return whether authentication is disabled or not
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(description = "check authenticator available or not currently")
	public boolean isCSAuthenticationDisabled();

	/**
	 *
	 * @return whether authorization is disabled or not
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(description = "check authorization available or not currently")
	public boolean isCSAuthorizationDisable();

	/** disable authentication */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "disable authentication", impact = 2)
	public void disableAuthentication();

	/** disable authorization */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "disable authorization", impact = 2)
	public void disableAuthorization();

	/** enable authentication */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "enable authentication", impact = 2)
	public void enableAuthentication();

	/** enable authorization */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "enable authorization", impact = 2)
	public void enableAuthorization();

	/**
	 * This switch is separate from the authentication and authorization toggles above. Its state
	 * is read back through isPostGFISecurityEnable.
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "enable gemfire security", impact = 2)
	public void enablePostGFISecurity();

	@JMXSecurity(role = "admin")
	@JMXOperation(description = "disable gemfire security", impact = 2)
	public void disablePostGFISecurity();

	/**
	 * Admin or support may read this flag, but only the admin operations above change it.
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(description = "check gemfire security available or not currently")
	public boolean isPostGFISecurityEnable();

	@JMXSecurity(role = "admin, support")
	@JMXAttribute(description = "get authenticator currently used by gemfire server")
	public String getCSAuthenticator();

	/**
	 * Declared with impact 0, like the other read-only query operations here.
	 */
	@JMXSecurity(role = "admin, support")
	@JMXOperation(description = "check all of the users which have accessed the server", impact = 0)
	public Set<String> listAccessUser();

	/**
	 * Admin only, and it reports its outcome as a boolean rather than returning nothing.
	 */
	@JMXSecurity(role = "admin")
	@JMXOperation(description = "clean all user cached sessions", impact = 2)
	public boolean clearUserSessions();

	/** monitor userId & userSessionCounts */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(alias = "monitorUserId", description = "Once this value is changed, the attribute 'monitoredUserSessionCount' will show the session count for this user Id.")
	public String getMonitorUserId();

	/**
	 * Shares the alias monitorUserId with the getter above, so the pair forms one read-write
	 * attribute that admin or support may set.
	 */
	@JMXSecurity(role = "admin, support")
	@JMXAttribute(alias = "monitorUserId", description = "Once this value is changed, the attribute 'monitoredUserSessionCount' will show the session count for this user Id.")
	public void setMonitorUserId(String userId);

}
