/*
 * Checks that JMXTimerService.getTimerService, called twice, reuses a Timer already registered
 * under another name and never registers one under its own name.
 */
package zallarex.mgmt.jmx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.timer.Timer;

import org.junit.Test;

public class JMXTimerServiceTest {

	@Test
	public void existingTimerIsHandedBack() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		server.registerMBean(new Timer(), new ObjectName("Other:name=Timer"));
		JMXTimerService.getTimerService(server);
		JMXTimerService.getTimerService(server);
		assertFalse(server.isRegistered(JMXTimerService.getTimerObjectName()));
		// The query counts MBeans whose class is Timer; exactly one means no second timer was
		// added.
		assertEquals(1, server.queryNames(null, Query.eq(Query.classattr(), Query.value(Timer.class.getName()))).size());
	}
}
