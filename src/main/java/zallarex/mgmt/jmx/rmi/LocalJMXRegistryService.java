package zallarex.mgmt.jmx.rmi;

import zallarex.gemfire.Constants;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * The RMI registry created in this process; it is up for the life of the process, so a listener
 * hears registryReady when it is added and nothing after.
 */
public class LocalJMXRegistryService implements JMXRegistryService {
	private static final Logger logger = Logger.getLogger(LocalJMXRegistryService.class);
	private final int port;
	private final Registry registry;

	public LocalJMXRegistryService(int port) throws RemoteException {
		this.port = port;
		// createRegistry throws RemoteException when the port is already bound, for example by
		// another registry, and the constructor fails with it.
		this.registry = LocateRegistry.createRegistry(port);
		logger.info("rmi registry created on port " + port);
	}

	public Registry getRegistry() {
		return registry;
	}

	public JMXServiceURL getServiceURL(String path) throws IOException {
		return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + Constants.HOSTFQDN + ":" + port + "/" + path);
	}

	public void addRegistryStatusListener(RegistryStatusListener listener) {
		try {
			// Called in the caller's thread before this returns. The listener is not kept, since
			// no later change is ever reported.
			listener.registryReady(Constants.HOSTFQDN, port);
		} catch (Exception e) {
			logger.warn("registry listener " + listener + " failed on registry ready", e);
		}
	}

	public void removeRegistryStatusListener(RegistryStatusListener listener) {
		// the registry never goes down while this process lives, so no listener is held
	}

	public boolean checkStarted() {
		// Always true, since the registry was created in the constructor.
		return true;
	}

	public int getRmiPort() {
		return port;
	}
}
