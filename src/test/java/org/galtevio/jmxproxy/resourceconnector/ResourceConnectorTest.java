/*
 * Checks that a ResourceConnector watching an RMI registry port sends no notification while
 * nothing listens on the port. It must then send one connected notification after a registry is
 * created there and one disconnected notification after that registry is unexported.
 */
package org.galtevio.jmxproxy.resourceconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ResourceConnectorTest {

	@Test
	public void notifiesAsRegistryComesAndGoes() throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		BlockingQueue<String> types = new LinkedBlockingQueue<String>();
		ResourceConnector monitor = new ResourceConnector(new RMIRegistryConnector(3522));
		// The check interval is set low so that each change is seen well within the waits below.
		monitor.setCheckInterval(200);
		monitor.addNotificationListener((n, h) -> types.add(n.getType()), null, null);
		monitor.start();
		try {
			// A full second with no registry on port 3522 must pass without any notification.
			assertNull(types.poll(1, TimeUnit.SECONDS));
			Registry registry = LocateRegistry.createRegistry(3522);
			assertEquals(ResourceNotification.TYPE_CONNECTED, types.poll(10, TimeUnit.SECONDS));
			UnicastRemoteObject.unexportObject(registry, true);
			assertEquals(ResourceNotification.TYPE_DISCONNECTED, types.poll(10, TimeUnit.SECONDS));
		} finally {
			monitor.stop();
		}
	}
}
