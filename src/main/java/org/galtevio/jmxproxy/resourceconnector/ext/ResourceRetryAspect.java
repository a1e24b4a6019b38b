/*
 * Dynamic-proxy handler that forwards each call to a connection obtained lazily from a
 * ResourceExt. When the target throws and the resource reports a connection error, it closes,
 * reconnects and retries once. Other errors drop the connection, so the next call reconnects. An
 * optional interval entry in the map rate-limits these recoveries.
 */
package org.galtevio.jmxproxy.resourceconnector.ext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ResourceRetryAspect<T> implements InvocationHandler  {

	
	private T conn = null;
	
	private ResourceExt<T> resource = null;

	private long oldtime;
	
	/**
	 * Static, so every instance connects and checks the interval under the same monitor.
	 */
	private static Object lock = new Object();
	
	private Map<String,Object> mapInfo;
	
	public ResourceRetryAspect(ResourceExt<T> resource)
	{
		this.resource = resource;
		this.mapInfo = new HashMap<String,Object>();
	}
	
	
	public ResourceRetryAspect(ResourceExt<T> resource,Map<String,Object> map)
	{
		this.resource = resource;
		this.mapInfo = map;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		synchronized (lock)
		{
			if(conn == null)
			{
				conn = resource.connect();
			}	
		}
		
		try
		{
			return method.invoke(conn, args);
		}
		catch (InvocationTargetException e)
		{
			// Example: with interval 10000, a failure 3000 ms after the previous one is refused
			// here without reconnecting, while one 12000 ms later proceeds.
			if(mapInfo != null && mapInfo.get("interval") != null )
			{
				synchronized (lock)
				{
					long newtime = System.currentTimeMillis();
					long time = newtime - oldtime;
					// The value may be a String or a number; it is parsed through its string form.
					if(time < Long.parseLong(mapInfo.get("interval") +""))
					{
						oldtime = System.currentTimeMillis();
						throw new RuntimeException("reinvoke refuse in " + Long.parseLong(mapInfo.get("interval") +"") + " after reconnect fail", e);
					}
					else
					{
						oldtime = newtime;
					}
				}	
			}
			Throwable t = e.getCause();
			if(resource.isConnectException(t))
			{
				try
				{
					resource.close();
					// On a connect error, closes and reconnects, then retries exactly once; a
					// second failure reaches the caller as the target's own exception.
					conn = resource.connect();
				}
				catch (Throwable t1)
				{
					// A failed reconnect leaves conn null, so the next invoke tries connect again.
					conn = null;
					throw t1;
				}
				// try again,
				try
				{
					return method.invoke(conn, args);
				}
				catch (InvocationTargetException e2)
				{
					throw e2.getCause();
				}
			}
			else
			{
				conn = null;
				throw  t;
			}
		}	
	}

	
	
}
