/*
 * An AccessControl for tests that allows every operation except puts and keeps the principal from
 * the latest init in a static volatile field, so a test thread can read what a server thread
 * stored.
 */
package zallarex.gemfire.security;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.operations.OperationContext;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AccessControl;

import java.security.Principal;

/**
 * Refuses puts and remembers the principal it was made for.
 */
public class RefusePutAccessControl implements AccessControl {

	static volatile Principal principal;

	public void init(Principal principal, DistributedMember member, Cache cache) {
		RefusePutAccessControl.principal = principal;
	}

	public boolean authorizeOperation(String regionName, OperationContext context) {
		return !context.getOperationCode().isPut();
	}

	public void close() {
	}
}
