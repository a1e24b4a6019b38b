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
		synchronized (results) {
			results.put(operId, result);
			results.notifyAll();
		}
	}

	/**
	 * waits for the result of operation operId; null when none came within the timeout
	 */
	protected OperationResult waitOperationResult(long operId, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		synchronized (results) {
			while (!results.containsKey(operId)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				results.wait(left);
			}
			return results.remove(operId);
		}
	}
}
