package zallarex.mgmt.jmx.rmi;

import zallarex.gemfire.Constants;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.log4j.Logger;
import org.galtevio.jmxproxy.resourceconnector.RMIRegistryConnector;
import org.galtevio.jmxproxy.resourceconnector.ResourceConnectionException;
import org.galtevio.jmxproxy.resourceconnector.ResourceConnector;
import org.galtevio.jmxproxy.resourceconnector.ResourceNotification;

/**
 * An RMI registry of another process on this machine, watched by a ResourceConnector: listeners
 * hear registryReady when it comes up and registryDown when it goes, and waiters on this object are
 * woken (notifyAll) on each change.
 */
public class ExternalJMXRegistryService implements JMXRegistryService {
	private static final Logger logger = Logger.getLogger(ExternalJMXRegistryService.class);
	protected int rmiPort;
	protected String serviceURLPrefix;
	private ResourceConnector registryConnector;
	private volatile boolean started;
	private final List<RegistryStatusListener> listeners = new CopyOnWriteArrayList<RegistryStatusListener>();

	public ExternalJMXRegistryService(int rmiPort) {
		this.rmiPort = rmiPort;
		this.serviceURLPrefix = "service:jmx:rmi:///jndi/rmi://" + Constants.HOSTFQDN + ":" + rmiPort + "/";
	}

	/**
	 * Starts watching the registry on the first call.
	 * 
	 * @return whether the registry is up now
	 */
	protected synchronized boolean setupRegistry() {
		// The connector is made only on the first call; later calls just report the current state.
		if (registryConnector == null) {
			registryConnector = new ResourceConnector(new RMIRegistryConnector(rmiPort) {
				@Override
				public Context connect() throws ResourceConnectionException {
					try {
						return super.connect();
					} catch (ResourceConnectionException e) {
						// A failed connect goes through detectDaemonFailure, which a subclass can
						// override to supply a context instead of failing.
						return detectDaemonFailure(e);
					}
				}
			});
			registryConnector.addNotificationListener(new NotificationListener() {
				public void handleNotification(Notification notification, Object handback) {
					// Any notification type other than TYPE_CONNECTED counts as down.
					setStarted(ResourceNotification.TYPE_CONNECTED.equals(notification.getType()));
				}
			}, null, null);
			registryConnector.start();
		}
		// started changes only through the connector's notifications and is false until the first
		// connected one.
		return started;
	}

	/**
	 * Called when the registry cannot be reached; gives the context of a registry found after all,
	 * or throws. Here it throws.
	 */
	protected Context detectDaemonFailure(ResourceConnectionException rcExeception) throws ResourceConnectionException {
		throw rcExeception;
	}

	/**
	 * Holding this object's lock makes notifyAll legal and keeps a change from interleaving with
	 * addRegistryStatusListener.
	 */
	private synchronized void setStarted(boolean up) {
		started = up;
		logger.info("rmi registry on port " + rmiPort + (up ? " is up" : " is down"));
		for (RegistryStatusListener listener : listeners) {
			if (up) {
				fireReady(listener);
			} else {
				listener.registryDown(true);
			}
		}
		notifyAll();
	}

	/**
	 * A failing listener is logged and skipped, so the others still hear registryReady.
	 */
	private void fireReady(RegistryStatusListener listener) {
		try {
			listener.registryReady(Constants.HOSTFQDN, rmiPort);
		} catch (Exception e) {
			logger.warn("registry listener " + listener + " failed on registry ready", e);
		}
	}

	public JMXServiceURL getServiceURL(String path) throws IOException {
		return new JMXServiceURL(serviceURLPrefix + path);
	}

	public synchronized void addRegistryStatusListener(RegistryStatusListener listener) {
		// The listener is added before setup, so every later change reaches it. If the registry is
		// already up, it hears registryReady now as well.
		listeners.add(listener);
		if (setupRegistry()) {
			fireReady(listener);
		}
	}

	public void removeRegistryStatusListener(RegistryStatusListener listener) {
		listeners.remove(listener);
	}

	public boolean checkStarted() {
		// started is volatile, so it is read without the lock.
		return started;
	}

	public int getRmiPort() {
		return rmiPort;
	}
}
