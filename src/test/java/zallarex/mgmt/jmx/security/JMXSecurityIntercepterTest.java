/*
 * Checks login and role enforcement on the daemon's JMX connector, and JMXSecurityIntercepter's
 * per-user role cache. The first test turns security on through system properties with
 * DefaultAuthentication, starts the daemon in this JVM on port 3504 and captures the
 * JMXActionRecorder log. It then expects admin writes to succeed, operator reads to pass and
 * writes to be denied, and connections without credentials to be rejected. The second test works
 * on an intercepter directly.
 */
package zallarex.mgmt.jmx.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zallarex.gemfire.security.auth.DefaultAuthentication;
import zallarex.mgmt.jmx.daemon.DaemonConstants;
import zallarex.mgmt.jmx.daemon.RMIDaemonServer;
import zallarex.mgmt.jmx.daemon.services.patchmgmt.PatchManagerAgentMBean;
import zallarex.mgmt.jmx.proxy.ProxyBuilder;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class JMXSecurityIntercepterTest {
	static final String[] SIG = { String.class.getName(), String.class.getName() };

	static JMXConnector connect(Object credentials) throws Exception {
		Map<String, Object> env = new HashMap<String, Object>();
		if (credentials != null)
			env.put(JMXConnector.CREDENTIALS, credentials);
		// Port 3504 is the daemon started by the first test.
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:3504/machineDaemon"), env);
	}

	@Test
	public void daemonLogInChecksRoles() throws Exception {
		// Both properties are set before main so the daemon starts with security on.
		System.setProperty("jmx.security.enable", "true");
		System.setProperty("jmx.security.authenticator", DefaultAuthentication.class.getName());
		RMIDaemonServer.main(new String[] { "3504" });
		StringWriter audit = new StringWriter();
		// The appender is added after start, so it captures only actions made from here on.
		Logger.getLogger("JMXActionRecorder").addAppender(new WriterAppender(new SimpleLayout(), audit));

		// Credentials are a user name and password pair in a String array.
		JMXConnector admin = connect(new String[] { "admin", "pw" });
		admin.getMBeanServerConnection().invoke(DaemonConstants.DAEMON_JMX_OBJ_NAME, "setLog4jLogLevel", new Object[] { "x", "WARN" }, SIG);
		admin.close();
		String url = "service:jmx:rmi:///jndi/rmi://localhost:3504/machineDaemon";
		ObjectName patch = new ObjectName("ServerManagement:name=PatchManager");
		ProxyBuilder.getProxy(url, patch, "admin", "pw", PatchManagerAgentMBean.class).retrieveDirMap();
		try {
			// A proxy for the same URL and name but without credentials must not reuse the admin's
			// connection; it fails with SecurityException.
			ProxyBuilder.getProxy(url, patch, PatchManagerAgentMBean.class).retrieveDirMap();
			fail("a proxy without credentials got the admin's connection");
		} catch (SecurityException expected) {
		}
		// Audit lines now carry the user name instead of N/A.
		assertTrue(audit.toString(), audit.toString().contains("User [admin:127.0.0.1] > Target [Daemon:name=Deamon] > Action [setLog4jLogLevel]"));

		JMXConnector operator = connect(new String[] { "operator", "pw" });
		MBeanServerConnection conn = operator.getMBeanServerConnection();
		assertEquals("WARN", conn.invoke(DaemonConstants.DAEMON_JMX_OBJ_NAME, "getLog4jLogLevel", new Object[] { "x" }, new String[] { SIG[0] }));
		try {
			conn.invoke(DaemonConstants.DAEMON_JMX_OBJ_NAME, "setLog4jLogLevel", new Object[] { "x", "ERROR" }, SIG);
			fail("operator may not set log levels");
		} catch (javax.management.MBeanException expected) {
			assertTrue(expected.getCause().getMessage().contains("Permission denied"));
		} finally {
			operator.close();
		}
		try {
			// Without credentials the connect itself is refused.
			connect(null).close();
			fail("connected without credentials");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void rolesAreCachedPerUserUntilReload() {
		JMXSecurityIntercepter intercepter = new JMXSecurityIntercepter(new DefaultAuthentication());
		// An empty password is accepted for support here, and the principal carries the user name.
		Subject subject = intercepter.authenticate(new Object[] { "support", "" });
		assertTrue(subject.getPrincipals().contains(new JMXPrincipal("support")));
		// Roles are cached per user name and come back upper-case, [SUPPORT].
		assertEquals("[SUPPORT]", intercepter.getCachedUserRoles().get("support").toString());
		// Reloading the whitelist empties the role cache.
		intercepter.reloadWhitelist();
		assertTrue(intercepter.getCachedUserRoles().isEmpty());
		try {
			// A null user is refused with SecurityException.
			intercepter.authenticate(new String[] { null, null });
			fail("logged in without a user");
		} catch (SecurityException expected) {
		}
	}
}
