/*
 * Holds one process-wide set of security components, built once when the class is initialised: a
 * setting manager, a session manager and a user access controller made from those two. Static
 * getters hand out these same shared objects. Security counts as enabled when the distributed
 * system's 'security-client-authenticator' property is set.
 */
package zallarex.gemfire.security;

import com.gemstone.gemfire.cache.Cache;

import zallarex.gemfire.security.admin.AccessSessionAgent;
import zallarex.gemfire.security.admin.AccessSessionManager;
import zallarex.gemfire.security.admin.AccessSettingAgent;
import zallarex.gemfire.security.admin.AccessSettingManager;
import zallarex.gemfire.security.admin.UserAccessController;

import java.util.Properties;

/**
 *
 *  This is the factory for gfi gemfire security components
 */
public class GemfireSecurityRepository {
	private AccessSettingManager settingManager;
	private AccessSessionManager sessionManager;
	private UserAccessController controller;
	
	/**
	 * Created during class initialisation, so the static getters never see a null instance.
	 */
	private static GemfireSecurityRepository factory = new GemfireSecurityRepository();

	private static GemfireSecurityRepository getInstance() {
		return factory;
	}

	private GemfireSecurityRepository() {
		this.settingManager = new AccessSettingAgent();
		this.sessionManager = new AccessSessionAgent();
	
		// Must run after both managers are assigned, because the controller is built from them.
		initInstance();
	}

	private void initInstance() {		
		controller = new UserAccessController(this.sessionManager, this.settingManager);
	}

	public static AccessSettingManager getAccessSettingManager() {
		return getInstance().settingManager;
	}
	
	public static AccessSessionManager getAccessSessionManager() {
		return getInstance().sessionManager;
	}
	
	public static UserAccessController getAccessController() {		
		return getInstance().controller;
	}	
	
	public static boolean isGemfireSecurityEnabled(Cache cache) {
		// A cache with no distributed system is treated as unsecured.
		if (cache.getDistributedSystem() != null) {
			return isGemfireSecurityEnabled(cache.getDistributedSystem().getProperties());
		} else {
			return false;
		}
	}
		
	private static boolean isGemfireSecurityEnabled(Properties cacheSystemProperties){
		// A value of only whitespace counts as unset; for example, "  " trims to length 0 and
		// gives false.
		return (cacheSystemProperties.getProperty("security-client-authenticator", "").trim().length() > 0);
	}
	
	public static boolean isPostGFISecurityEnabled() {
		return getInstance().settingManager.isPostSecurityEnable();
	}

}
