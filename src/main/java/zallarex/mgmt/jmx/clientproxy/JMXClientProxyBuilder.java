/*
 * Builds JMX client proxies and caches them in one static map. Both overloads form a key from the
 * resource's first service URL, the object name and the interface name, and return the cached
 * proxy when present. Otherwise they open an MBeanServerConnection through ResourceFactory, wrap
 * it with ProxyBuilder.getProxy and store it. The methods are static synchronized, so reads and
 * writes of the shared HashMap are serialised on the class.
 */
package zallarex.mgmt.jmx.clientproxy;

import zallarex.mgmt.jmx.proxy.ProxyBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.galtevio.jmxproxy.resourceconnector.ext.ResourceFactory;

public class JMXClientProxyBuilder<T> {
	// proxies cached by "<first service URL> : <object name> : <proxy interface>"
	private static Map<String, Object> proxys = new HashMap<String, Object>();
		
	@SuppressWarnings("unchecked")
    public static synchronized <T> T createProxy(MBeanServerConnectionResource resource, Class<T> clazz, ObjectName name)
	{
		T t = clazz.cast(proxys.get(resource.serviceURL[0]+" : "+name+" : "+clazz.getName()));
		if(t==null)
		{
			MBeanServerConnection conn = ResourceFactory.createResource(resource, MBeanServerConnection.class);
			t = ProxyBuilder.getProxy(conn, name, clazz);
			proxys.put(resource.serviceURL[0]+" : "+name+" : "+clazz.getName(), t);
		}
		return t;
	}
	
	@SuppressWarnings("unchecked")
    public static synchronized <T> T createProxy(MBeanServerConnectionResource resource, Class<T> clazz, ObjectName name,Map<String,Object> map)
	{
		T t = clazz.cast(proxys.get(resource.serviceURL[0]+" : "+name+" : "+clazz.getName()));
		if(t==null)
		{
			// The extra map only takes effect when nothing is cached for this key; a proxy already
			// built by either overload is returned without using it.
			MBeanServerConnection conn = ResourceFactory.createResource(resource, MBeanServerConnection.class,map);
			t = ProxyBuilder.getProxy(conn, name, clazz);
			proxys.put(resource.serviceURL[0]+" : "+name+" : "+clazz.getName(), t);
		}
		return t;
	}
}
