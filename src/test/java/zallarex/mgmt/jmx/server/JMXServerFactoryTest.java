package zallarex.mgmt.jmx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.junit.Test;

public class JMXServerFactoryTest {

	@Test
	public void createdServerIsReachableOverItsConnector() throws Exception {
		JMXServer server = JMXServerFactory.createJMXServer("factoryTest", 3503);
		JMXConnector c = JMXConnectorFactory.connect(JMXServerFactory.getServiceURL("factoryTest"));
		try {
			MBeanServerConnection conn = c.getMBeanServerConnection();
			assertEquals(server.getMBeanCount(), conn.getMBeanCount());
			assertTrue(conn.isRegistered(new ObjectName("MBeanServerManagement:name=RebinableConnectorServer")));
			assertEquals(3503, conn.getAttribute(new ObjectName("MBeanServerManagement:name=JMXRegistryService"), "RmiPort"));
		} finally {
			c.close();
		}
	}
}
