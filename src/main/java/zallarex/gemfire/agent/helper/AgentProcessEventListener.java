/*
 * Forwards process events to a notification MBean found through a JMX connection. The connection
 * comes from the constructor or, when this listener is itself registered as an MBean, from
 * preRegister. Each event first makes sure a proxy to the agent exists, then sends the event
 * through it. The proxy is looked up once and then kept in notificationAgent.
 */
package zallarex.gemfire.agent.helper;

import zallarex.gemfire.common.util.ProcessWrapper;

import java.util.Set;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.Query;

import org.apache.log4j.Logger;

public class AgentProcessEventListener implements ProcessWrapper.ProcessListener, MBeanRegistration {

	private static Logger log = Logger.getLogger(AgentProcessEventListener.class);

	protected MBeanServerConnection conn;

	private ProcessNotificationAgentMBean notificationAgent = null;

	public AgentProcessEventListener() {
		super();
	}

	public AgentProcessEventListener(MBeanServerConnection conn) {
		super();
		this.conn = conn;
	}

	public void onEvent(ProcessWrapper.ProcessEvent event) {
		// make sure only find once.
		synchronized (this) {
			findProcessNotificationAgent();
			if (notificationAgent != null) {
				try {
					notificationAgent.sendProcessNotification(event);
				}
				catch (Exception e) {
					log.warn("Error when send process notification", e);
				}
			}
		}
	}

	protected void findProcessNotificationAgent() {
		try {
			// While no proxy is held, each event queries again; lookup failures are logged as
			// warnings rather than thrown to the caller.
			if (notificationAgent == null) {
				// Candidates are MBeans whose class name contains ProcessNotificationAgent; the
				// first one that is an instance of the MBean interface is used.
				Set<?> names = conn.queryNames(null, Query.anySubString(Query.classattr(), Query.value("ProcessNotificationAgent")));
				ObjectName agentObjectName = null;
				for (Object name : names) {
					if (conn.isInstanceOf((ObjectName) name, ProcessNotificationAgentMBean.class.getName())) {
						agentObjectName = (ObjectName) name;
						break;
					}
				}
				notificationAgent = MBeanServerInvocationHandler.newProxyInstance(conn, agentObjectName, ProcessNotificationAgentMBean.class, false);
			}
		}
		catch (Exception e) {
			log.warn("Error when find ProcessNotificationAgent", e);
		}
	}

	public void postDeregister() {
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() throws Exception {
	}

	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		conn = server;
		return name;
	}

}
