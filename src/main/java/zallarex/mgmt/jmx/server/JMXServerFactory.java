/*
 * Builds JMXServer instances and keeps the most recently built one, plus a registry service, in
 * static fields. Each create path wraps a new or platform MBeanServer, then registers the registry
 * service and a RebindableConnectorServer bound to the registry's service URL for the domain, each
 * named by ObjectNameFactory from its class. The setters only affect later createPlatformJMXServer
 * calls, which read the stored domain, port and registry, and getPlatformJMXServer creates a
 * server lazily on first use.
 */
package zallarex.mgmt.jmx.server;

import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.mgmt.jmx.rmi.JMXRegistryService;
import zallarex.mgmt.jmx.rmi.LocalJMXRegistryService;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXServiceURL;

public class JMXServerFactory {

	private static JMXServer platformIns;
	
	private static String platformDomain = "DefaultDomain";
	
	/**
	 * Used only when createPlatformJMXServer has to make its own local registry.
	 */
	private static int platformPort = 3456;
	
	private static JMXRegistryService platformRegistry;

	private JMXServerFactory() {
	}
	
	public static void setPlatformServerDomain(String domain){
		platformDomain = domain;
	}
	
	public static void setPlatformServerPort(int port){
		platformPort = port;
	}
	public static void setPlatformRegistryService(JMXRegistryService registryService){
		platformRegistry = registryService;
	}

	public static JMXRegistryService getPlatformRegistryService(){
		return platformRegistry;
	}
	public static String getPlatformServerDomain(){
		return platformDomain;
	}
	
	public static int getPlatformServerPort(){
		return platformPort;
	}
	
	public static JMXServer createJMXServer(String domain, int port) throws Exception{
		// Replaces the stored registry, so later getServiceURL and createPlatformJMXServer calls
		// use this one.
		platformRegistry = new LocalJMXRegistryService(port);
		return createJMXServer(domain, platformRegistry);
	}

	public static JMXServer createJMXServer(String domain, JMXRegistryService rmiRegistry) throws Exception {
		// Overwrites platformIns, so getPlatformJMXServer afterwards returns this server rather
		// than a platform one.
		platformIns = new JMXServer(MBeanServerFactory.createMBeanServer(domain));
		addBasicMBean(platformIns, rmiRegistry);
		addBasicMBean(platformIns, new RebindableConnectorServer(rmiRegistry.getServiceURL(domain), platformIns, rmiRegistry));
		return platformIns;
	}
	
	public static JMXServiceURL getServiceURL(String domain) throws Exception {
		// Throws NullPointerException if no registry has been set or created yet.
		return platformRegistry.getServiceURL(domain);
	}


	public static synchronized JMXServer getPlatformJMXServer() throws Exception{
		if (platformIns == null) {
			createPlatformJMXServer();
		}
		return platformIns;
	}
	
	public synchronized static JMXServer createPlatformJMXServer() throws Exception {
		platformIns = new JMXServer(ManagementFactory.getPlatformMBeanServer());
		// A registry stored earlier through setPlatformRegistryService or createJMXServer is
		// reused; otherwise a local one on platformPort is created and kept.
		if(platformRegistry == null){
			platformRegistry  = new LocalJMXRegistryService(platformPort);
			addBasicMBean(platformIns, platformRegistry);
			addBasicMBean(platformIns, new RebindableConnectorServer(platformRegistry.getServiceURL(platformDomain), platformIns, platformRegistry));
		}else{
			addBasicMBean(platformIns, platformRegistry);
			addBasicMBean(platformIns, new RebindableConnectorServer(platformRegistry.getServiceURL(platformDomain), platformIns, platformRegistry));
		}
		return platformIns;
	}
	
	private static void addBasicMBean(MBeanServer mbeanServer, Object object) throws Exception{
			// mbeanServer is a JMXServer here, so a JMXMBean annotation on the object is honoured.
			mbeanServer.registerMBean(object, ObjectNameFactory.resolveFromClass(object.getClass()));
	}
	
	public static void main(String[] args) {
	}
}
