package zallarex.mgmt.jmx.rmi;

/**
 * Hears when the RMI registry of the JMX servers comes up and goes down.
 */
public interface RegistryStatusListener {

	/**
	 * Gets the host and port the registry answers on; may throw any Exception.
	 */
	void registryReady(String registryHost, int registryPort) throws Exception;

	void registryDown(boolean down);
}
