package zallarex.gemfire.security;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.operations.OperationContext;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AccessControl;
import com.gemstone.gemfire.security.NotAuthorizedException;

import java.security.Principal;

/**
 * Wraps another AccessControl and skips it completely while client/server authorization is
 * disabled in the shared setting manager.
 */
public class GemfireAccessControl implements AccessControl {

	AccessControl accessAgent;
	private Principal principal;
	private DistributedMember member;
	private Cache cache;
	private boolean agentInitialised = false;
	public GemfireAccessControl(AccessControl agent) {
		this.accessAgent = agent;
	}
	
	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.AccessControl#authorizeOperation(java.lang.String, com.gemstone.gemfire.cache.operations.OperationContext)
	 */
	public boolean authorizeOperation(String regionName, OperationContext context) {
		// The setting is read on each call, so toggling it takes effect without re-creating this
		// object.
		if( checkPermission() )
			return true;
		// Authorization was off when the client connected: the agent is initialised now.
		if( !agentInitialised )
			init(principal, member, cache);
		
		return accessAgent.authorizeOperation(regionName, context);
	}

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.AccessControl#init(java.security.Principal, com.gemstone.gemfire.distributed.DistributedMember, com.gemstone.gemfire.cache.Cache)
	 */
	public void init(Principal principal, DistributedMember member, Cache cache) throws NotAuthorizedException {
		// While authorization is disabled the agent is not initialised; the arguments are kept so
		// that authorizeOperation can initialise it once authorization is switched on.
		this.principal = principal;
		this.member = member;
		this.cache = cache;
		if( checkPermission() )
			return;
		
		accessAgent.init(principal,member, cache);
		agentInitialised = true;
	}

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.AccessControl#close()
	 */
	public void close() {
		// Guards a null agent, which the constructor accepts.
		if( accessAgent != null )
			accessAgent.close();
	}
	
	/*
	 * Returns true when client/server authorization is disabled,
	 * in which case every access is allowed without asking the agent.
	 * */
	private boolean checkPermission() {
		if( GemfireSecurityRepository.getAccessSettingManager().isCSAuthorizationDisable()) {
			return true;
		}
		return false;
	}

}
