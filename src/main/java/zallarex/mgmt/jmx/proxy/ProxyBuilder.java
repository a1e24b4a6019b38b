package zallarex.mgmt.jmx.proxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * To build the remote MBean proxy by provide the MBean
 * class and server url- use the <tt>getProxy</tt> method
 * of this class. If you have any other equivalent <tt>
 * MBeanServerConnection</tt> implementation, you can use
 * the <tt>getProxy(MBeanServerConnection, ObjectName, Class)</tt>
 *  to use it. 
 * <br/>
 * <br/>
 * This class provide some utilities to set the service URL 
 * mapping to better simply the use of the MBeans if there
 * are some changes. 
 */
public class ProxyBuilder {

	private static final Logger _log = 
			Logger.getLogger(ProxyBuilder.class);
	
	/**
	 * Connectors are shared per service URL and credentials; counter holds how many proxies still
	 * use each one.
	 */
	private static Map<String,JMXConnector> connPool
		= new HashMap<String,JMXConnector>();
	private static Map<String,Integer> counter
		= new HashMap<String, Integer>();
	/**
	 * Part of every pool key and raised by forceCloseAllConnections, so that closing a proxy made
	 * before it leaves the connections made after it alone.
	 */
	private static int generation = 0;
	
	private static Properties srvcMap
		= new Properties();
	
	/**
	 * The system property name to get the service URL mapping 
	 * file location.
	 */
	public static final String SRVC_PROP = "ProxyBuilderSrvcMapping";
	
	static{
		// Without the property the mapping starts empty, so only full service URLs resolve until
		// mappings are added.
		String dir = System.getProperty(SRVC_PROP);
		if( dir!=null ){
			FileInputStream in = null;
			try{
				in = new FileInputStream( dir );
				// A failed or partial load is logged and the builder still starts with whatever
				// was read.
				srvcMap.load(in);
			}catch(Exception e){
				_log.error("Load Proxy Builder Srvc Mapping ["+dir+"] Failed. " +
						"Using Default.",	e);
			}finally{
				if( in!=null ){
					try{
						in.close();
					}catch(IOException ioe){ }
				}
			}			
		}else if( _log.isInfoEnabled() ){
			_log.info("Using Default Proxy Builder Srvc Mapping.");
		}
	}
	
  //****************************************************************************
  // Configuration to contain the service URL mapping.
  //****************************************************************************
	
	/**
	 * Use the given service URL mapping. 
	 * @param p	the specific service URL mapping 
	 * 			configuration.
	 */
	public static synchronized void setSrvMapping(Properties p){
		if( p!=null ){
			// The given Properties object is used as is, so later changes to it affect lookups;
			// null resets to an empty mapping.
			srvcMap = p;
		}else{
			srvcMap = new Properties();
		}
	}
	
	/**
	 * Add service URL mapping. If there is already has the
	 * same key, the old URL will be overwritten.
	 *  
	 * @param name	The mapping name.
	 * @param url	The service url.
	 */
	public static synchronized void addSrvMapping(
			String name, String url){
		
		srvcMap.setProperty(name, url);
	}
	
	/**
	 * Add service URL mapping. If there is already has a
	 * same key, the old URL will be overwritten.
	 * @param p		The new service URL mapping configuration.
	 */
	public static synchronized void addSrvMapping(Properties p){
		if( p!=null ){
			srvcMap.putAll(p);
		}
	}
	
	private static synchronized MBeanServerConnection getConnection(
			String srv, String key, String usr, String pwd) throws Exception{
		// The pool keys are made from the URL, so a null URL is rejected before any lookup.
		if( srv==null )
			throw new NullPointerException();
		
		JMXConnector cntor = connPool.get(key);
		if( cntor==null ){
			if( _log.isDebugEnabled() )
				_log.debug("Create Connection...");
			Map<String,Object> env = new HashMap<String,Object>();
			// With the anonymous getProxy both entries are null, and this array is still sent as
			// credentials.
			env.put("jmx.remote.credentials", new String[]{usr,pwd});
			cntor = JMXConnectorFactory.connect(
					new JMXServiceURL(srv), env );
			
			connPool.put(key,cntor);
		}else{
			if( _log.isDebugEnabled() )
				_log.debug("Get Connection From Pool...");
		}
		
		// one reference per proxy, released in releaseConnection
		if( counter.containsKey(key) ){
			// The count goes up on every call, pooled or new, and each proxy's close must bring it
			// back down once.
			counter.put(key, counter.get(key)+1);
		}else{
			counter.put(key,1);
		}
		
		return cntor.getMBeanServerConnection();
	}
	
	protected static synchronized void releaseConnection(String key) 
		throws IOException{
		if( _log.isDebugEnabled() )
			_log.debug("Returning Connection: "+key);
		if( counter.containsKey(key ) ){
			int count = counter.get(key);
			// The last user closes and removes the connector; a key with no count entry is
			// ignored.
			if( count == 1 ){
				counter.remove(key);
				if( connPool.containsKey(key) ){
					connPool.remove(key).close();
					if( _log.isDebugEnabled() )
						_log.debug("Connection Destoryed.");
				}else{
					// A count without a pooled connector means the two maps are out of step.
					throw new IOException(
							"Internal Error: can not find the specific " +
							"connector for URL: "+key);
				}
			}else{
				counter.put(key, --count);
			}
		}
	}
	
	/**
	 * Close all the underlay connections.
	 * @throws IOException	if fails to close any connection.
	 */
	public static synchronized void forceCloseAllConnections() throws IOException{
		// Both maps are emptied, so a later proxy connects anew and closing an earlier one is ignored.
		try{
			for( Map.Entry<String,JMXConnector> e: connPool.entrySet() ){
				if( _log.isDebugEnabled() )
					_log.debug("Force Destory Connection: "+e.getKey());
				e.getValue().close();
			}
		}finally{
			connPool.clear();
			counter.clear();
			generation++;
		}
	}
	
	/**
	 * Get the dynamic proxy instance for the specific MBean
	 * class. *Bear* in mind, the anonymous access mode is the 
	 * default here.
	 * @param srv		The service URL. 
	 * @param oName		The ObjectName of the MBean. This can be <tt>null</tt>
	 * 					if the MBean was not registered on the server yet.
	 * @param clazz		The interface of the MBean.
	 * @return	The dynamic proxy instance.
	 * @throws Exception	if fails.
	 */
	public static <T> T getProxy(String srv, ObjectName oName, 
			Class<T> clazz) throws Exception{
		return getProxy(srv, oName, null,null, clazz);
	}
	
	/**
	 * Get the dynamic proxy instance for the specific MBean
	 * class.
	 * @param srv		The service URL. 
	 * @param oName		The ObjectName of the MBean. This can be <tt>null</tt>
	 * 					if the MBean was not registered on the server yet.
	 * @param usr		The username to access the MBean.
	 * @param pwd		The password to access the MBean.
	 * @param clazz		The interface of the MBean.
	 * @return	The dynamic proxy instance.
	 * @throws Exception	if fails.
	 */	
	public static <T> T getProxy( String srv, ObjectName oName, 
			String usr, String pwd, Class<T> clazz) 
		throws Exception{
		if( _log.isDebugEnabled() ){
			_log.debug("Build Proxy: "+clazz);
			_log.debug("Server/URL: "+srv);
			_log.debug("ObjectName: "+oName);
		}
		// Anything not starting with "service:jmx" is taken as a mapping name, e.g. "db" resolves
		// to its mapped URL.
		if( !srv.toLowerCase().startsWith("service:jmx") ){
			if( srvcMap.containsKey(srv) ){
				srv = srvcMap.getProperty(srv);
				if( _log.isDebugEnabled() )
					_log.debug("Mapping Srvc URL: "+srv);				
			}else{
				throw new Exception(
				"No Such Server/Malformed Service URL: "+srv);
			}
		}

		// Pooled per URL and credentials (the password as its SHA-256), so another caller's
		// credentials are checked on a connection of their own.
		String key = generation+"#"+srv+( ( usr==null && pwd==null ) ? "" : "#"+usr+"#"+( pwd==null ? null :
				new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pwd.getBytes("UTF-8"))).toString(16) ) );
		MBeanServerConnection conn = getConnection(srv, key, usr, pwd);
		return createProxy(key,conn,oName, clazz);
	}
	
	private static <T> T createProxy(String key, 
			MBeanServerConnection conn, ObjectName oName, Class<T> clazz)
					throws IllegalArgumentException {
		
		//create the handler
		Class<?>[] interfaces = {clazz,DynamicProxy.class};
		// The handler serves both the MBean interface and DynamicProxy, so callers can cast the
		// proxy to DynamicProxy to close it.
		ProxyHandler handler = new ProxyHandler( interfaces );
		handler.setConnection(key,conn);
		handler.setObjectName(oName);
		
		// The context class loader must see both interfaces or newProxyInstance fails.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return clazz.cast(
				Proxy.newProxyInstance(cl, interfaces, handler) );
	}
	
	/**
	 * Create the dynamic proxy by the given MBeanServerConnection
	 * instead of provide the MBean server URL. You use this method
	 * mainly when you have some other kind of <tt>MBeanServerConnection
	 * </tt> implemenation that can better utilize with this util or
	 * for some testing purpose.<br/>
	 * <br/>
	 * *Tip: this method will get the identity hash code of the <tt>conn</tt>
	 *  object to treat as the part of the service URL used in other APIs of
	 *  this class.
	 * @param conn  The connection to the specific MBean server.
	 * @param oName The ObjectName of the MBean. This can be <tt>null</tt>
	 * 				if the MBean was not registered on the server yet.
	 * @param clazz	The interface of the MBean.
	 * @return	The dynamic proxy instance.
	 * @throws IllegalArgumentException	if fails.
	 */
	public static <T> T getProxy( MBeanServerConnection conn,
			ObjectName oName, Class<T> clazz) 
		throws IllegalArgumentException{
		
		// Such connections are never pooled or counted, so closing the proxy finds no counter
		// entry and leaves conn open.
		return createProxy("dummy-"+System.identityHashCode(conn), 
				conn, oName, clazz);
	}
}
