/*
 * Supplies MBeanServerConnections to the jmxproxy resource framework. The callback's URL string is
 * split on commas, and connect tries each URL in order, sending the callback's user name and
 * password as the jmx.remote.credentials environment entry. It returns the connection from the
 * first URL that succeeds. The connector opened last is kept so close can release it, and close
 * logs errors instead of throwing them.
 */
package zallarex.mgmt.jmx.clientproxy;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.galtevio.jmxproxy.resourceconnector.ResourceConnectionException;
import org.galtevio.jmxproxy.resourceconnector.ext.ResourceCallback;
import org.galtevio.jmxproxy.resourceconnector.ext.ResourceExt;

public class MBeanServerConnectionResource implements ResourceExt<MBeanServerConnection>
{

    /**
     * Package-private because JMXClientProxyBuilder reads element 0 as part of its cache key.
     */
    String[] serviceURL;
    private JMXConnector jmxconnector;
    private ResourceCallback callback;
    private static Logger logger = Logger.getLogger(MBeanServerConnectionResource.class);
    
    
    public MBeanServerConnectionResource(ResourceCallback callback)
    {
        // Example: "service:jmx:a,service:jmx:b" yields two URLs tried in that order; the strings
        // are not trimmed, so spaces after commas stay in the URL.
        this.serviceURL = callback.getURL().split(",");
        this.callback = callback;
    }

    public synchronized void close() throws ResourceConnectionException
    {
        if(jmxconnector!=null)
        {
            try
            {
                jmxconnector.close();
            }
            catch (Exception e)
            {
                logger.error("close connector fail..",e);
            }
        }
    }

    // tries each configured URL in turn; only the last failure is reported
    public synchronized MBeanServerConnection connect() throws ResourceConnectionException
    {
        for (String url : serviceURL)
        {

            try
            {
                JMXServiceURL sUrl = new JMXServiceURL(url);

                Map<String, Object> env = new HashMap<String, Object>();
                env.put("jmx.remote.credentials", new String[] { callback.getUserName(), callback.getPassword() });
                jmxconnector = JMXConnectorFactory.connect(sUrl,env);
                return jmxconnector.getMBeanServerConnection();
            }
            catch (Exception e)
            {
                // Reference comparison works because url is the very array element, so this is
                // true for every element except the last. With "a,b", a failure on a moves on to
                // b, and a failure on b throws.
                if (url != serviceURL[serviceURL.length - 1])
                {
                    continue;
                }
                throw new ResourceConnectionException(e);
            }
        }
        // Reached only when the split gave no URLs, for example a URL string made of commas alone.
        return null;
        
    }

    /**
     * Every throwable except NullPointerException counts as a connection failure.
     */
    public boolean isConnectException(Throwable t)
    {
        if(t instanceof NullPointerException)
        {
            return false;
        }
        return true;
    }

    public boolean check()
    {
        return false;
    }

}
