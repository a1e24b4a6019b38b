/*
 * Exercises JMXServer with a bean described by JMX annotations, JMXAccessControlServer with a
 * model MBean secured through descriptor fields, and JMXServerFactory's server and connector.
 * AclBean has a role-restricted getter with an unrestricted setter, a write-only attribute, a
 * throwing getter, a read-only count and one operation. It extends NotificationBroadcasterSupport
 * so a test can send notifications from it. Restricted calls run inside Subject.doAs for a subject
 * holding only the principal bob.
 */
package zallarex.mgmt.jmx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.junit.Test;

public class JMXServerFactoryTest {

	@JMXMBean
	public static class AclBean extends NotificationBroadcasterSupport {
		/**
		 * Package-private so the test can read what setNote stored.
		 */
		String note;

		/**
		 * Only the getter carries the admin role; setSecret has none.
		 */
		@JMXSecurity(role = "admin")
		@JMXAttribute
		public String getSecret() { return "s"; }

		@JMXAttribute
		public void setSecret(String s) { }

		@JMXAttribute
		public void setNote(String n) { note = n; }

		@JMXAttribute
		public String getBroken() { throw new IllegalStateException("broken"); }

		@JMXAttribute
		public int getCount() { return 1; }

		@JMXOperation
		public String ping() { return "pong"; }
	}

	/**
	 * A read-only subject with the single principal bob and empty credential sets.
	 */
	static final Subject BOB = new Subject(true, Collections.singleton(new JMXPrincipal("bob")),
			Collections.emptySet(), Collections.emptySet());

	/**
	 * Runtime exceptions from the action pass through Subject.doAs unwrapped; checked ones arrive
	 * wrapped in PrivilegedActionException.
	 */
	static <T> T asBob(PrivilegedExceptionAction<T> action) throws Exception {
		return Subject.doAs(BOB, action);
	}

	@Test
	public void annotatedBeanHidesAttributeWhoseGetterIsRestricted() throws Exception {
		final JMXServer server = new JMXServer(MBeanServerFactory.newMBeanServer());
		final ObjectName name = new ObjectName("test:name=acl");
		server.registerMBean(new AclBean(), name);
		// Though setSecret is unrestricted, restricting the getter keeps Secret out of the info
		// bob sees.
		MBeanInfo info = asBob(() -> server.getMBeanInfo(name));
		for (MBeanAttributeInfo attr : info.getAttributes())
			assertFalse(attr.getName(), "Secret".equals(attr.getName()));
	}

	@Test
	public void annotatedBeanFailedGetterWriteOnlyAttributeAndNullSignature() throws Exception {
		JMXServer server = new JMXServer(MBeanServerFactory.newMBeanServer());
		ObjectName name = new ObjectName("test:name=acl");
		AclBean bean = new AclBean();
		server.registerMBean(bean, name);
		// a getter that throws is left out of a bulk read
		assertEquals("[Count = 1]", server.getAttributes(name, new String[] { "Broken", "Count" }).asList().toString());
		// a write-only attribute has no old value to read, and is set
		server.setAttribute(name, new Attribute("Note", "n"));
		assertEquals("n", bean.note);
		// a no-argument operation called in-process with a null signature
		assertEquals("pong", server.invoke(name, "ping", null, null));
	}

	@Test
	public void annotatedBeanRemovesListenerByFilterAndHandback() throws Exception {
		JMXServer server = new JMXServer(MBeanServerFactory.newMBeanServer());
		ObjectName name = new ObjectName("test:name=acl");
		AclBean bean = new AclBean();
		server.registerMBean(bean, name);
		final List<Notification> heard = new ArrayList<Notification>();
		NotificationListener listener = (n, handback) -> heard.add(n);
		// The listener is added with a null filter and handback hb, and removed with the same
		// three.
		server.addNotificationListener(name, listener, null, "hb");
		server.removeNotificationListener(name, listener, null, "hb");
		// The notification is sent after removal, so nothing may be heard.
		bean.sendNotification(new Notification("test", name, 1));
		assertTrue(heard.isEmpty());
	}

	@Test
	public void securedModelBeanIsRegisteredBehindItsAcl() throws Exception {
		// Secret is readable and not writable, guarded by security.get=ADMIN, and the MBean
		// descriptor turns security on with security=true.
		final ModelMBeanInfoSupport info = new ModelMBeanInfoSupport("X", "x",
				new ModelMBeanAttributeInfo[] { new ModelMBeanAttributeInfo("Secret", "java.lang.String", "x", true,
						false, false, new DescriptorSupport("name=Secret", "descriptorType=attribute", "security.get=ADMIN")) },
				null, null, null, new DescriptorSupport("name=X", "descriptorType=mbean", "security=true"));
		// A plain DynamicMBean whose only behaviour that matters is returning that info;
		// getAttribute would answer s.
		DynamicMBean bean = new DynamicMBean() {
			public Object getAttribute(String attribute) { return "s"; }
			public void setAttribute(Attribute attribute) { }
			public AttributeList getAttributes(String[] attributes) { return null; }
			public AttributeList setAttributes(AttributeList attributes) { return null; }
			public Object invoke(String action, Object[] params, String[] signature) { return null; }
			public MBeanInfo getMBeanInfo() { return info; }
		};
		final MBeanServer server = new JMXAccessControlServer(MBeanServerFactory.newMBeanServer());
		final ObjectName name = new ObjectName("test:name=model");
		server.registerMBean(bean, name);
		try {
			// The denial arrives as a RuntimeMBeanException wrapping a SecurityException, and as a
			// runtime exception it is not wrapped by doAs.
			asBob(() -> server.getAttribute(name, "Secret"));
			fail("read without the role");
		} catch (RuntimeMBeanException expected) {
			assertTrue(expected.getCause() instanceof SecurityException);
		}
	}

	@Test
	public void createdServerIsReachableOverItsConnector() throws Exception {
		// Port 3503 is used only by this test; the service URL is looked up by the name
		// factoryTest.
		JMXServer server = JMXServerFactory.createJMXServer("factoryTest", 3503);
		JMXConnector c = JMXConnectorFactory.connect(JMXServerFactory.getServiceURL("factoryTest"));
		try {
			MBeanServerConnection conn = c.getMBeanServerConnection();
			// The connector must show the same MBean count as the local server.
			assertEquals(server.getMBeanCount(), conn.getMBeanCount());
			assertTrue(conn.isRegistered(new ObjectName("MBeanServerManagement:name=RebinableConnectorServer")));
			// The registry service reports the port given to the factory, 3503.
			assertEquals(3503, conn.getAttribute(new ObjectName("MBeanServerManagement:name=JMXRegistryService"), "RmiPort"));
		} finally {
			c.close();
		}
	}
}
