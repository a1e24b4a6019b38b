/*
 * Exposes over JMX the security settings of the Gemfire cache and of the JMX connector. On
 * construction it asks GemfireSecurityRepository whether the cache has security on; if so, it
 * takes the access controller and sets an enabled flag. The authentication, authorization,
 * user-list, session and monitor-user methods check that flag first, and while it is off they
 * return a neutral value or do nothing. The connector side works through
 * RebindableConnectorServer's authenticator when that is a JMXSecurityIntercepter, and the
 * current-user methods read from JMXAuthorizationHelper.
 */
package zallarex.gemfire.agent.bean;

import zallarex.gemfire.security.GemfireSecurityRepository;
import zallarex.gemfire.security.admin.UserAccessController;
import zallarex.messaging.gemfire.util.GemfireResourceRepo;
import zallarex.mgmt.jmx.security.JMXSecurityIntercepter;
import zallarex.mgmt.jmx.server.JMXServer;
import zallarex.mgmt.jmx.server.RebindableConnectorServer;
import zallarex.mgmt.jmx.util.JMXAuthorizationHelper;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SecurityAgent implements SecurityAgentMBean, MBeanRegistration{
	/**
	 * Set by the constructor only when cache security is on, or later by enableController;
	 * otherwise it stays null.
	 */
	private UserAccessController controller;
	/**
	 * Gate read by most methods; compareAndSet on it lets exactly one of two concurrent enable or
	 * disable calls succeed.
	 */
	private AtomicBoolean controllerEnabled;
	/**
	 * Changed only while the controller is enabled.
	 */
	private String monitorUserId = "";
	/**
	 * Set in preRegister only when the registering server is a JMXServer; otherwise it stays null.
	 */
	private JMXServer _server ;
	private ObjectName _oname;
	
	public SecurityAgent(){
		initGemfireSecurity();
	}
	
	
	@Override
	public void reloadJMXSecurityUsers() {
		// Does nothing when the installed authenticator is of another type.
		if( RebindableConnectorServer.getAuthenticator() instanceof JMXSecurityIntercepter){
			((JMXSecurityIntercepter)RebindableConnectorServer.getAuthenticator()).reloadWhitelist();
		}
	}
	
	
	@Override
	public Set<String> getJMXCachedRoles(){
		if( RebindableConnectorServer.getAuthenticator() instanceof JMXSecurityIntercepter){
			// Each cached user becomes one "user = roles" string, with the role set shown in its
			// toString form.
			Map<String, Set<Principal>> cachedUserRoles = ((JMXSecurityIntercepter)RebindableConnectorServer.getAuthenticator()).getCachedUserRoles();
			Set<String> set = new HashSet<String>();
			for (String usr: cachedUserRoles.keySet() ){
				set.add(usr + " = " + cachedUserRoles.get(usr) );
			}
			return set;
		}
		// Returns an empty set, not null, when the authenticator is of another type.
		return new HashSet<String>();
	}
	
	/**
	 * A fixed set of three group names, built fresh on each call.
	 */
	@Override
	public Set<String> getJMXSecurityGroups(){
		Set<String> set = new HashSet<String>();
		set.add("ADMIN");
		set.add("SUPPORT");
		set.add("OPERATOR");
		return set;
	}	
	
	
	private void initGemfireSecurity(){
		// Security state is read once here, from the cache that GemfireResourceRepo holds at
		// construction time.
		if(GemfireSecurityRepository.isGemfireSecurityEnabled( GemfireResourceRepo.getCache() )){
			controller = GemfireSecurityRepository.getAccessController();
			controllerEnabled = new AtomicBoolean(true);
		}else{
			controllerEnabled = new AtomicBoolean(false);
		}
	}
	
	
	@Override
	public boolean getControllerEnabled(){
		return controllerEnabled.get();
	}
	
	@Override
	public boolean enableController(){
		// Fetches the controller on first enable when construction skipped it. compareAndSet makes
		// the result true only when the flag actually moves from false to true, so a second enable
		// returns false.
		if(controller==null){
			controller = GemfireSecurityRepository.getAccessController();
			return controllerEnabled.compareAndSet(false, true);
		}else{
			return controllerEnabled.compareAndSet(false, true);
		}		
	}
	
	@Override
	public boolean disableController(){
		// True only if the flag was on; the controller object is kept, so a later enable reuses
		// it.
		return controllerEnabled.compareAndSet(true,false);
	}
	
	@Override
	public boolean isCSAuthenticationDisabled() {
		// Guard shared by the methods below: while the flag is off, reads return false, an empty
		// string or null, and writes return without touching the controller.
		if( !controllerEnabled.get() ) return false;
		return controller.isCSAuthenticationDisabled();
	}

	@Override
	public void disableAuthentication() {
		if( !controllerEnabled.get() ) return ;
		controller.disableAuthentication();
	}

	@Override
	public void disableAuthorization() {
		if( !controllerEnabled.get() ) return ;
		controller.disableAuthorization();
	}

	@Override
	public void enableAuthentication() {
		if( !controllerEnabled.get() ) return ;
		controller.enableAuthentication();
	}

	@Override
	public void enableAuthorization() {
		if( !controllerEnabled.get() ) return ;
		controller.enableAuthorization();
	}

	@Override
	public boolean isCSAuthorizationDisable() {
		if( !controllerEnabled.get() ) return false;
		return controller.isCSAuthorizationDisable();
	}

	@Override
	public String getCSAuthenticator() {
		if( !controllerEnabled.get() ) return "";
		return controller.getCSAuthenticator();
	}

	@Override
	public Set<String> listAccessUser() {
		// Returns null rather than an empty set while disabled.
		if( !controllerEnabled.get() ) return null;
		return controller.listAccessUser();
	}


	@Override
	public boolean clearUserSessions() {
		if( !controllerEnabled.get() ) return false;
		// Delegates to the controller's clearUserRecord.
		return controller.clearUserRecord();
	}
	
	@Override
	public String getMonitorUserId(){
		return monitorUserId;
	}
	
	@Override
	public void setMonitorUserId(String monitorUserId){
		// Ignored without error while the controller is disabled, so the stored id keeps its old
		// value.
		if( !controllerEnabled.get() ) return ;
		this.monitorUserId = monitorUserId;
	}

	@Override
	public void postDeregister() {
	}

	@Override
	public void postRegister(Boolean registrationDone) {		
	}

	@Override
	public void preDeregister() throws Exception {		
	}

	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		// Keeps the server only when it is a JMXServer; the name is accepted as given and returned
		// unchanged.
		if( server instanceof JMXServer){
			this._server = (JMXServer)server;
		}
		this._oname = name;
		return this._oname;
	}
	
	@Override
	public Set<String> getCurrentRoles() {
		return JMXAuthorizationHelper.getCurrentUsrEffectiveRoles();
	}


	@Override
	public String getCurrentUser() {
		return JMXAuthorizationHelper.getCurrentUsr();
	}


	@Override
	public Set<String> getCurrentAllRoles() {
		Set<String> roles = new HashSet<String>();
		// Reduces each Principal to its name, so principals with the same name collapse into one
		// entry in the set.
		for( Principal r  : JMXAuthorizationHelper.getCurrentUsrRoles() ){
			roles.add( r.getName() );
		}
		return roles;
	}

	
	@Override
	public void disablePostGFISecurity() {
		// Unlike the guarded methods, these three skip the enabled flag and call the controller
		// directly, so they need a controller obtained at construction or by enableController.
		controller.disablePostGFISecurity();
	}

	@Override
	public void enablePostGFISecurity() {
		controller.enablePostGFISecurity();
	}

	@Override
	public boolean isPostGFISecurityEnable() {
		return controller.isPostGFISecurityEnable();
	}
	
}
