/*
 * Contract for a registry of user sessions keyed by credentials passed as Properties, with calls
 * to expire, list, clear and resolve registered users.
 */
package zallarex.gemfire.security.admin;

import java.security.Principal;
import java.util.Properties;

public interface AccessSessionManager {

	public boolean sessionExpire(String... usernames);

	public Principal register(Properties prop);
	
	public void unregister(Properties prop);

	public void clearAccessUser();
	
	public Object listAccessUser();
	
    public Principal getPrincipal(Properties args); 

}
