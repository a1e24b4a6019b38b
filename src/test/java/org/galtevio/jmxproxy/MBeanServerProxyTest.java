/*
 * Checks that an MBeanServerProxy mirrors MBeans of a remote MBean server, reached over an RMI
 * connector, into a local server under names chosen by a transformer. Through a mirror, the test
 * reads an attribute, invokes an operation and receives a notification. It watches mirrors appear
 * and vanish as remote MBeans come and go. It also checks that stop removes the mirrors but leaves
 * the local server's own MBeans.
 */
package org.galtevio.jmxproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class MBeanServerProxyTest {

	/**
	 * As a standard MBean interface, getCount becomes the attribute "Count" and add becomes an
	 * operation, which is why the test uses those names.
	 */
	public interface CounterMBean {
		int getCount();

		int add(int n);
	}

	public static class Counter extends NotificationBroadcasterSupport implements CounterMBean {
		int count;

		public int getCount() {
			return count;
		}

		public int add(int n) {
			count += n;
			// Each add sends one notification of type counter.added, with the new count as its
			// sequence number.
			sendNotification(new Notification("counter.added", this, count));
			return count;
		}
	}

	@Test
	public void mirrorsRemoteMBeans() throws Exception {
		// Makes the RMI stubs point at localhost, so the connector is reachable however the host's
		// name resolves.
		System.setProperty("java.rmi.server.hostname", "localhost");
		// Port 3520 serves both as the registry port and in the connector address. The registry is
		// unexported in the finally block so the port is freed.
		Registry registry = LocateRegistry.createRegistry(3520);
		MBeanServer remote = MBeanServerFactory.newMBeanServer();
		remote.registerMBean(new Counter(), new ObjectName("test:type=Counter"));
		// The jndi part of the URL names the registry entry "proxytest", under which the connector
		// server binds its stub.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:3520/jndi/rmi://localhost:3520/proxytest");
		JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, remote);
		cs.start();
		JMXConnector connector = JMXConnectorFactory.connect(url);
		MBeanServer local = MBeanServerFactory.newMBeanServer();
		// a name that the local server holds already: that remote MBean is not mirrored, the others are
		ObjectName taken = new ObjectName("mirror.test:type=Taken");
		local.registerMBean(new Counter(), taken);
		remote.registerMBean(new Counter(), new ObjectName("test:type=Taken"));
		MBeanServerProxy proxy = new MBeanServerProxy(connector, local, new ObjectNameTransformer() {
			public ObjectName transform(ObjectName src) throws javax.management.MalformedObjectNameException {
				// Only the domain "test" is mirrored, by prefixing, so test:type=Counter becomes
				// mirror.test:type=Counter. Returning null leaves an MBean unmirrored.
				return "test".equals(src.getDomain()) ? new ObjectName("mirror." + src) : null;
			}
		});
		try {
			proxy.start();
			ObjectName mirror = new ObjectName("mirror.test:type=Counter");
			BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
			// The listener is added under the local mirror name, so the notification has to travel
			// from the remote MBean through the proxy to reach it.
			local.addNotificationListener(mirror, (n, h) -> received.add(n), null, null);

			assertEquals(0, local.getAttribute(mirror, "Count"));
			// Invoking through the mirror changes the remote counter: add(5) on a count of 0
			// returns 5, and the next read of Count sees 5.
			assertEquals(5, local.invoke(mirror, "add", new Object[] {5}, new String[] {"int"}));
			assertEquals(5, local.getAttribute(mirror, "Count"));
			// Notifications arrive asynchronously, hence the wait of up to 10 seconds instead of
			// an immediate read.
			Notification n = received.poll(10, TimeUnit.SECONDS);
			assertNotNull(n);
			assertEquals("counter.added", n.getType());

			ObjectName later = new ObjectName("test:type=Later");
			ObjectName laterMirror = new ObjectName("mirror.test:type=Later");
			remote.registerMBean(new Counter(), later);
			// An MBean registered remotely after start is mirrored asynchronously too, so waitFor
			// polls for the mirror.
			assertTrue(waitFor(local, laterMirror, true));
			remote.unregisterMBean(later);
			assertTrue(waitFor(local, laterMirror, false));
		} finally {
			proxy.stop();
			assertFalse(local.isRegistered(new ObjectName("mirror.test:type=Counter")));
			// The MBean that the local server registered under the taken name is left in place by
			// stop.
			assertTrue(local.isRegistered(taken));
			connector.close();
			cs.stop();
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	private static boolean waitFor(MBeanServer server, ObjectName name, boolean registered) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so about 10 seconds at most. It returns the result
		// of a final check, so a timeout yields false.
		for (int i = 0; i < 100 && server.isRegistered(name) != registered; i++) {
			Thread.sleep(100);
		}
		return server.isRegistered(name) == registered;
	}
}
