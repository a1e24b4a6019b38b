package zallarex.mgmt.jmx.daemon;

import zallarex.mgmt.jmx.rmi.JMXRegistryService;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.management.MBeanServerConnection;

/**
 * JMX Daemon client abstract class
 * 
 * Developer can implement the daemon client by extending this class
 * 
 * Use service loader to load the correct daemon client, please 
 * create a file in "META-INF/services" with the implemented class name.
 * 
 */
public abstract class DaemonClient
{
    /**
     * Created lazily by getDefault and shared by all callers.
     */
    private static DaemonClient defaultClient;
    
    /**
     * get a daemon connection for sub daemon, internal daemon can registered a 
     * daemon service, but not for other daemon.
     * 
     * Always close the returned daemon client when done with the daemon service
     * or daemon service proxy.
     * 
     * Register daemon service:
     * 
     *     InternalDaemonClient client = DaemonClient.getInternalDaemonClient(true)
     *     JMXRegistryService serv = client.getRegistryService();
     *     ... register service
     *     client.close();
     * 
     * 
     * @return InternalDaemonClient
     */
    public static synchronized InternalDaemonClient getInternalDaemonClient(boolean internal)
    {
        // A new instance on every call, never cached, so each caller closes its own.
        return new InternalDaemonClient(internal);
    }
    
    /**
     * get default daemon client
     * 
     * Always close the returned daemon client when done with the daemon service 
     * or daemon service proxy.
     */
    public static synchronized DaemonClient getDefault()
    {
        // Lazy creation is safe only because the method is synchronized.
        if (defaultClient == null)
        {
            // A client registered under META-INF/services is used; without one, the default client.
            defaultClient = ServiceLoader.load(DaemonClient.class).iterator().hasNext() ? lookupClient() : new DefaultDaemonClient();
        }
        return defaultClient;
    }
    
    /**
     * Uses the first provider listed under META-INF/services; any others are ignored.
     */
    private static  DaemonClient lookupClient()
    {
        Iterator<DaemonClient> providers = ServiceLoader.load(DaemonClient.class).iterator();
        try
        {
            // hasNext and next can both raise ServiceConfigurationError for a bad provider entry,
            // so both are inside the try.
            if (providers.hasNext())
            {
                return providers.next();
            }
        }
        catch (ServiceConfigurationError t)
        {
            throw new IllegalArgumentException("Load daemon client error, please set-up correct service class name in file META-INF/services/" + DaemonClient.class.getName(), t);
        }
        // Reached when no provider is registered at all.
        throw new IllegalArgumentException("No daemon client found, please set-up service class name in file META-INF/services/" + DaemonClient.class.getName());
    }
    
    protected DaemonClient()
    {
        
    }
    
    /**
     * Return daemon service proxy for specific daemon service.
     * 
     * Always close the daemon service proxy when done.
     * 
     * @param serviceClass T type is should have java.io.Closeable interface 
     *              and have @JMXMBean annotation.
     * @throws DaemonException
     */
    public abstract <T> T getService(Class<? extends T> serviceClass) throws DaemonException;
    /**
     * 
     * @return JMXRegistryService
     */
    public abstract JMXRegistryService getRegistryService();
    
    public abstract MBeanServerConnection getJMXServerConnection();

}
