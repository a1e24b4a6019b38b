/*
 * Grants every cache operation on every region. authorizeOperation answers true without reading
 * its arguments, and init and close do nothing, so no state is kept between calls.
 */
package zallarex.gemfire.security;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.operations.OperationContext;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AccessControl;
import com.gemstone.gemfire.security.NotAuthorizedException;

import java.security.Principal;

/**
 * Access controller that permits all operations.
 *
 */
public class DefaultAccessControl implements AccessControl {

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.AccessControl#authorizeOperation(java.lang.String, com.gemstone.gemfire.cache.operations.OperationContext)
	 */
	public boolean authorizeOperation(String regionName, OperationContext context) {

		// Each request passes whatever the region name or operation context, so access depends
		// only on earlier authentication.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.AccessControl#init(java.security.Principal, com.gemstone.gemfire.distributed.DistributedMember, com.gemstone.gemfire.cache.Cache)
	 */
	public void init(Principal principal, DistributedMember rmtMember, Cache cache) throws NotAuthorizedException {

	}

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.AccessControl#close()
	 */
	public void close() {

	}

}
