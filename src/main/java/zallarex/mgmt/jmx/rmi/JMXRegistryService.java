package zallarex.mgmt.jmx.rmi;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.io.IOException;

import javax.management.remote.JMXServiceURL;

/**
 * The RMI registry that the JMX connector servers bind to. A listener added while the registry is
 * up hears registryReady at once.
 */
@JMXMBean(domain = "MBeanServerManagement", name = "JMXRegistryService", description = "RMI registry of the JMX servers")
public interface JMXRegistryService {

	/**
	 * @return service:jmx:rmi:///jndi/rmi://host:port/path
	 */
	JMXServiceURL getServiceURL(String path) throws IOException;

	/**
	 * A listener may hear registryReady from inside this call, before it returns, so it must be
	 * ready for that when it is added.
	 */
	void addRegistryStatusListener(RegistryStatusListener listener);

	void removeRegistryStatusListener(RegistryStatusListener listener);

	/**
	 * Exposed through JMX and readable by operator, like getRmiPort.
	 */
	@JMXOperation(description = "check whether the registry is up", impact = 0)
	@JMXSecurity(role = "admin, support, operator")
	boolean checkStarted();

	@JMXAttribute(description = "port of the registry")
	@JMXSecurity(role = "admin, support, operator")
	int getRmiPort();
}
