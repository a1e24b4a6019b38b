/*
 * Wraps a ResourceExt in a dynamic proxy for the interface clazz, so each call on the proxy goes
 * through a ResourceRetryAspect that connects lazily and retries after connection errors. clazz
 * must be an interface for Proxy to accept it.
 */
package org.galtevio.jmxproxy.resourceconnector.ext;

import java.lang.reflect.Proxy;
import java.util.Map;

public class ResourceFactory<T> {

	public static <T> T createResource(ResourceExt<T> impl,Class<T> clazz,Map<String,Object> map)
	{
		return clazz.cast(Proxy.newProxyInstance(ResourceFactory.class.getClassLoader(), 
			    new Class[]{clazz},
			    new ResourceRetryAspect<T>(impl,map)));
	}
	
	
	public static <T> T createResource(ResourceExt<T> impl,Class<T> clazz)
	{
		return clazz.cast(Proxy.newProxyInstance(ResourceFactory.class.getClassLoader(), 
			    new Class[]{clazz},
			    new ResourceRetryAspect<T>(impl)));
	}
	
}
