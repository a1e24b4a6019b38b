package org.galtevio.jmxremote.server;

import java.util.HashMap;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

/**
 * server's stand-in of an MBean of a client: requests go to the client as notifications, and the
 * client's answer comes back through setOperationResult
 * 
 */
public class RemoteDynamicMBean extends NotificationBroadcasterSupport implements RemoteDynamicMBeanInf {
	private Map<Long, OperationResult> results = new HashMap<Long, OperationResult>();

	@Override
	public void setOperationResult(long operId, OperationResult result) {
		// A later result for the same id replaces the earlier one. notifyAll wakes every thread
		// waiting on the map, and each must check for its own id.
		synchronized (results) {
			results.put(operId, result);
			results.notifyAll();
		}
	}

}
