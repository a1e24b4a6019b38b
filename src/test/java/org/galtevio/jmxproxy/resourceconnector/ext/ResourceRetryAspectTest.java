/*
 * Checks a client proxy built by JMXClientProxyBuilder over an MBeanServerConnectionResource.
 * After the connector server is stopped and started again on the same URL, the same proxy still
 * reads the attribute. Exceptions thrown by the MBean reach the caller: a runtime exception
 * arrives wrapped in RuntimeMBeanException with the original as its target, while the declared
 * checked IOException arrives as itself.
 */
package org.galtevio.jmxproxy.resourceconnector.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.clientproxy.JMXClientProxyBuilder;
import zallarex.mgmt.jmx.clientproxy.MBeanServerConnectionResource;

public class ResourceRetryAspectTest {

	/**
	 * Serves both as the interface the client proxy implements and as the standard MBean interface
	 * of Echo, so Name is an attribute while fail and refuse are operations.
	 */
	public interface EchoMBean {
		@JMXAttribute
		String getName();

		@JMXOperation
		void fail();

		@JMXOperation
		void refuse() throws java.io.IOException;
	}

	public static class Echo implements EchoMBean {
		public String getName() {
			return "echo";
		}

		public void fail() {
			throw new IllegalStateException("boom");
		}

		public void refuse() throws java.io.IOException {
			throw new java.io.IOException("refused");
		}
	}

	@Test
	public void reconnectsAfterRestartAndPassesOnTargetException() throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		Registry registry = LocateRegistry.createRegistry(3524);
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = new ObjectName("test:type=Echo");
		server.registerMBean(new Echo(), name);
		final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:3524/jndi/rmi://localhost:3524/retrytest");
		JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
		cs.start();
		try {
			// The callback gives the connection URL with a null user name and password. This
			// matches the connector server, which is created with a null environment.
			EchoMBean echo = JMXClientProxyBuilder.createProxy(new MBeanServerConnectionResource(new ResourceCallback() {
				public String getURL() {
					return url.toString();
				}

				public String getUserName() {
					return null;
				}

				public String getPassword() {
					return null;
				}
			}), EchoMBean.class, name);
			assertEquals("echo", echo.getName());

			// The restarted connector server binds again under the same registry name. The old
			// connection is closed by stop, so the proxy's next call only succeeds if it
			// reconnects.
			cs.stop();
			cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
			cs.start();
			assertEquals("echo", echo.getName());

			try {
				echo.fail();
				fail();
			} catch (RuntimeMBeanException e) {
				// The MBean's IllegalStateException comes back inside a RuntimeMBeanException,
				// with its message kept.
				assertTrue(e.getTargetException() instanceof IllegalStateException);
				assertEquals("boom", e.getTargetException().getMessage());
			}
			try {
				echo.refuse();
				fail();
			} catch (java.io.IOException e) {
				// A lost JMX connection also shows up as IOException, so checking the message
				// confirms this is the MBean's own exception.
				assertEquals("refused", e.getMessage());
			}
		} finally {
			// Stops whichever connector server is current, which is the restarted one if the test
			// got that far.
			cs.stop();
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
