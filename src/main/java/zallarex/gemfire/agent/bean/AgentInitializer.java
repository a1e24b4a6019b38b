/*
 * Runs as a Declarable inside the cache server. It sets the platform JMX server's port, connects
 * an admin view of the server's own distributed system, and then registers four agent MBeans on
 * the platform server, each under a name derived from its class. StatisticAgent receives the
 * connected admin system. Any failure aborts the whole start.
 */
package zallarex.gemfire.agent.bean;

import com.gemstone.gemfire.admin.AdminDistributedSystem;
import com.gemstone.gemfire.admin.AdminDistributedSystemFactory;
import com.gemstone.gemfire.cache.Declarable;

import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.messaging.gemfire.util.GemfireResourceRepo;
import zallarex.mgmt.jmx.server.JMXServer;
import zallarex.mgmt.jmx.server.JMXServerFactory;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Starts the management MBeans inside a cache server. Named as the initializer of the server's
 * cache.xml, with the JMX port as its parameter "port" (the platform server's port when absent).
 */
public class AgentInitializer implements Declarable {

	private static final Logger _log = Logger.getLogger(AgentInitializer.class);

	@Override
	public void init(Properties props) {
		try {
			// A missing "port" property re-applies the current port, so a current 1099 stays 1099.
			// A non-numeric value throws NumberFormatException, which the catch below wraps.
			JMXServerFactory.setPlatformServerPort(Integer.parseInt(props.getProperty("port",
					String.valueOf(JMXServerFactory.getPlatformServerPort()))));
			JMXServer server = JMXServerFactory.getPlatformJMXServer();

			AdminDistributedSystem admDS = AdminDistributedSystemFactory.getDistributedSystem(
					AdminDistributedSystemFactory.defineDistributedSystem(GemfireResourceRepo.getDS(), null));
			admDS.connect();
			// Waits at most 30 seconds (30 * 1000 ms) for the connection.
			admDS.waitToBeConnected(30 * 1000L);

			for (Object agent : new Object[] { new AdminAgent(), new OQLAgent(), new SecurityAgent(),
					new StatisticAgent(admDS) }) {
				server.registerMBean(agent, ObjectNameFactory.resolveFromClass(agent.getClass()));
			}
			_log.info("Management MBeans served at " + JMXServerFactory.getServiceURL(JMXServerFactory.getPlatformServerDomain()));
		} catch (Exception e) {
			throw new IllegalStateException("Start of the management MBeans failed.", e);
		}
	}
}
