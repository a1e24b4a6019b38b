/*
 * Sets up a JMX connector server over an RMI registry on port 3526 whose MBean server hosts an
 * Adapter that queues each fireNotification call. A second, local MBean server holds an Emitter,
 * and a RemoteNotificationListener built on MBeanServerImpl over the remote connection listens to
 * it. The test checks that one local notification reaches the remote Adapter with the emitter's
 * name both as the passed name and as the notification source, in place of its original source
 * object.
 */
package org.galtevio.jmxremote.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

import org.galtevio.jmxremote.client.MBeanServerImpl;
import org.junit.Test;

public class RemoteNotificationListenerTest {

	public interface AdapterMBean {
		void fireNotification(ObjectName name, Notification notification);
	}

	public static class Adapter implements AdapterMBean {
		final BlockingQueue<Object[]> fired = new LinkedBlockingQueue<Object[]>();

		public void fireNotification(ObjectName name, Notification notification) {
			fired.add(new Object[] {name, notification});
		}
	}

	public interface EmitterMBean {
	}

	public static class Emitter extends NotificationBroadcasterSupport implements EmitterMBean {
	}

	@Test
	public void relaysLocalNotificationToAdapter() throws Exception {
		// Set before the registry and the connector server export anything, so their stubs
		// advertise localhost.
		System.setProperty("java.rmi.server.hostname", "localhost");
		Registry registry = LocateRegistry.createRegistry(3526);
		MBeanServer remote = MBeanServerFactory.newMBeanServer();
		Adapter adapter = new Adapter();
		ObjectName adapterName = new ObjectName("test:type=Adapter");
		remote.registerMBean(adapter, adapterName);
		// Both the connector's own address and the JNDI lookup point at the registry created above
		// on 3526; relaytest is the name the connector stub is bound under.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:3526/jndi/rmi://localhost:3526/relaytest");
		JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, remote);
		cs.start();
		JMXConnector connector = JMXConnectorFactory.connect(url);
		try {
			MBeanServer local = MBeanServerFactory.newMBeanServer();
			Emitter emitter = new Emitter();
			ObjectName emitterName = new ObjectName("local:type=Emitter");
			local.registerMBean(emitter, emitterName);
			MBeanServerImpl server = new MBeanServerImpl(connector.getMBeanServerConnection(), adapterName);
			// The emitter's name is passed as handback; the assertions below show it arriving at
			// the Adapter as the name and as the source.
			local.addNotificationListener(emitterName, new RemoteNotificationListener(server), null, emitterName);

			emitter.sendNotification(new Notification("local.event", new Object(), 7, "payload"));

			// Delivery crosses RMI on other threads, so the test waits up to ten seconds; poll
			// gives null on timeout, which assertNotNull reports.
			Object[] fired = adapter.fired.poll(10, TimeUnit.SECONDS);
			assertNotNull(fired);
			assertEquals(emitterName, fired[0]);
			Notification n = (Notification) fired[1];
			assertEquals("local.event", n.getType());
			assertEquals("payload", n.getMessage());
			assertEquals(emitterName, n.getSource());
		} finally {
			connector.close();
			cs.stop();
			// Unexporting the registry frees port 3526 for later tests in the same JVM.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
