/*
 * Starts a JMX connector server whose service URL names a JNDI path, and keeps that name pointing
 * at this server's RMI stub. The constructor sets up security, then creates and starts the server.
 * If the JNDI name is already taken, checkRMIServer probes the stub bound there: a dead one is
 * rebound over and a live one makes start fail. After start the bound stub is looked up and kept,
 * so that rebind, also run from registryReady when the registry service reports ready, can bind it
 * again. The env map is shared by server creation, stub lookups and the naming context in rebind.
 */
package zallarex.mgmt.jmx.server;

import zallarex.gemfire.security.auth.UserAuthentication;
import zallarex.mgmt.jmx.JMXConstants;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXSecurity;
import zallarex.mgmt.jmx.rmi.JMXRegistryService;
import zallarex.mgmt.jmx.rmi.RegistryStatusListener;
import zallarex.mgmt.jmx.security.JMXSecurityIntercepter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

@JMXMBean(domain = "MBeanServerManagement",name="RebinableConnectorServer")
public class RebindableConnectorServer implements RegistryStatusListener{
    private static final Logger logger = Logger.getLogger(RebindableConnectorServer.class);
    
    /**
     * RMIConnector subclass used to reach the findRMIServer method declared in RMIConnector
     * through reflection; that method resolves a JNDI service URL to the RMIServer stub bound
     * there.
     */
    private static class Connector extends RMIConnector {
        private static final long serialVersionUID = 1L; // not important

        /**
         * Resolved once when the class is initialised; if findMethod throws, initialising
         * Connector fails and no instance can be created.
         */
        private static final Method findRMIServerMethod = findMethod();

        /**
         * ugly trick to find a private method.
         */
        private static Method findMethod() throws Error {
            Method theMethod = null;
            for (Method m : Connector.class.getDeclaredMethods()) {
                if (m.getName().equals("findRMIServer"))
                    theMethod = m;
            }
            if (theMethod == null) {
                throw new Error(Connector.class + " has inconsistent change to find a method");
            }
            for (Method m : RMIConnector.class.getDeclaredMethods()) {
                if (theMethod.getName() == m.getName()
                        && theMethod.getReturnType().equals(m.getReturnType())
                        && Arrays.equals(theMethod.getParameterTypes(), m.getParameterTypes())) {
                    m.setAccessible(true);
                    return m;
                }
            }
            throw new Error("Cannot find the method " + theMethod.getName() + " in "
                    + RMIConnector.class + ", check JDK version or change implementation");
        }

        public Connector(JMXServiceURL url) {
            // No environment map is passed; this connector is only used to call findRMIServer and
            // is never connected.
            super(url, null);
        }

        /**
         * Runs the resolved RMIConnector method on this instance. A cause that is a
         * NamingException, IOException, RuntimeException or Error is rethrown unchanged, so
         * callers see the declared types. Any other cause, and any reflection failure, is wrapped
         * in UndeclaredThrowableException.
         */
        RMIServer findRMIServer(JMXServiceURL directoryURL, Map<String, ?> environment)
                throws NamingException, IOException {
            try {
                return (RMIServer) findRMIServerMethod.invoke(this, directoryURL, environment);
            } catch (IllegalAccessException e) {
                throw new UndeclaredThrowableException(e);
            } catch (IllegalArgumentException e) {
                throw new UndeclaredThrowableException(e);
            } catch (InvocationTargetException e) {
                try {
                    throw e.getCause();
                } catch (NamingException ne) {
                    throw ne;
                } catch (IOException ioe) {
                    throw ioe;
                } catch (RuntimeException re) {
                    throw re;
                } catch (Error error) {
                    throw error;
                } catch (Throwable th) {
                    throw new UndeclaredThrowableException(th);
                }
            }
        }
    }
    private JMXServiceURL url;
    /**
     * Stub found after the server started; rebind binds this object, and stop sets it to null.
     */
    private RMIServer rmiServer;
    /**
     * Holds the naming factory and, when security is on, the authenticator; passed to both servers
     * and every lookup, and copied into the InitialContext in rebind.
     */
    private Map<String, Object> env = new HashMap<String, Object>();
    private JMXConnectorServer connectorServer;
    private Connector lookupConnector;
    /**
     * Null when no registry service was given, or after stop; while it is set, this object is
     * registered as its listener.
     */
    private JMXRegistryService rmiRegistrySrv;

    public RebindableConnectorServer(JMXServiceURL url, 
            MBeanServer mbeanServer,JMXRegistryService rmiRegistrySrv) throws IOException{
        if (!url.getURLPath().startsWith("/jndi/")) {
            String msg = "Only support URL path with /jndi/: " + url.getURLPath();
            throw new MalformedURLException(msg);
        }
        this.url = url;
        lookupConnector = new Connector(url);
        startJMXConnectorServer(mbeanServer);
        // The listener is added only after start has looked up rmiServer, so registry events
        // arrive once the stub is known.
        if(rmiRegistrySrv!=null){
            rmiRegistrySrv.addRegistryStatusListener(this);
            this.rmiRegistrySrv = rmiRegistrySrv;
        }
    }
    
    /**
     * Three-way result: null when nothing is bound or the lookup fails; FALSE when the bound
     * stub's call fails with a ConnectException cause, meaning a dead server; TRUE when the call
     * succeeds or fails for any other reason.
     */
    private Boolean checkRMIServer(){
        RMIServer rmiServer;
        try {
            rmiServer = this.lookupConnector.findRMIServer(url, env);
            if(rmiServer == null){
                // no RMI bind
                return null;
            }
        } catch (Exception e) {
            logger.info("Treat as no srver bind, since get "+e);
            return null;
        }
        
        try {
            rmiServer.getVersion(); // force to connect to the server
            if(logger.isDebugEnabled()){
                logger.debug("Alive RMI Server bind on "+this.url);
            }
            // Alive RMI Server bind on url
            return Boolean.TRUE;
        } catch (RemoteException e) {
            if(e.getCause() instanceof ConnectException){
                logger.info("Found dead RMI Server bind, will rebind it");
                return Boolean.FALSE;
            }
            logger.info("Treat as srver is alive, since get "+e);
            return Boolean.TRUE;
        }
    }
    /**
     * try to rebind jndi
     */
    private JMXConnectorServer handleAlreadyBoundException(JMXConnectorServer server,
            Map<String, ?> env,IOException e) throws IOException{
        Boolean result = checkRMIServer();
        
        if(Boolean.TRUE.equals(result)){
            // fillInStackTrace resets the trace to this point before the original exception is
            // rethrown.
            throw (IOException) e.fillInStackTrace();
        }
        
        if(Boolean.FALSE.equals(result)){
            // dead RMI Server bind on path
            Map<String, Object> newEnv = new HashMap<String, Object>(env);
            newEnv.put("jmx.remote.jndi.rebind", "true");
            // Built on the same MBeanServer as the failed server, which is dropped.
            server = JMXConnectorServerFactory.newJMXConnectorServer(this.url, newEnv, server.getMBeanServer());
            logger.info("Try to renew connector server by rebinding jndi on "+this.url);
            server.start();// reuse rmi server since still the same instance.
            return server;
        }else{// if result == null
            server.start();// reuse rmi server since still the same instance.
            return server;
        }
    }
    
    private void startJMXConnectorServer(MBeanServer mbeanServer) throws IOException{
        // Must run first, since it sets the static interceptor that is checked just below.
        initSecurity();
        // RMI registry naming factory, used by the JNDI bind during start, by findRMIServer and by
        // the InitialContext in rebind.
        env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
        if(_securityIntercepter!=null){
        	env.put(JMXConnectorServer.AUTHENTICATOR, _securityIntercepter);
        }
        JMXConnectorServer server;
        
        server = JMXConnectorServerFactory.newJMXConnectorServer(this.url, env, mbeanServer);
        try {
            server.start();
        }catch (IOException e) {
            // Only a JNDI name clash is handled; any other start failure reaches the caller.
            if (!(e.getCause() instanceof NameAlreadyBoundException))
                throw e; // unexpected
            server = this.handleAlreadyBoundException(server, env, e);
        }
        // Need it since we cannot call getRMIServer until this method.
        try{
            this.rmiServer = lookupConnector.findRMIServer(url, env);
        }catch(NamingException e){
            // A lookup failure becomes an IOException with the NamingException as its cause, and
            // connectorServer stays unset.
            throw (IOException)new IOException("cannot find rmi server by url "+this.url).initCause(e);
        }
        this.connectorServer = server;
    }
    
    @JMXSecurity(role = "admin, support, operator")
    @JMXOperation(description="stop JMXConnectorServer",impact=2)
    public void stop() throws IOException{
        // Clearing the stub and leaving the registry service before stopping means no
        // registryReady rebind follows.
        this.rmiServer = null;
        if(this.rmiRegistrySrv!=null){
            this.rmiRegistrySrv.removeRegistryStatusListener(this);
            this.rmiRegistrySrv = null;
        }
        this.connectorServer.stop();
    }
    
    /**
     * Shared by all instances; initSecurity assigns it but never clears it, so a value set earlier
     * stays when a later instance has security off or no authenticator.
     */
    private static JMXSecurityIntercepter _securityIntercepter;

    private void initSecurity() {
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case.
        if (Boolean.getBoolean(JMXConstants.JMX_SECURITY_ENABLE)) {
            if(_log.isInfoEnabled()){
                _log.info("JMX Security Enabled.");
            }
            String clazz = System.getProperty(JMXConstants.JMX_SECURITY_AUTHENTICATOR);
            UserAuthentication authenticator = null;
                // Without a class name no interceptor is created, and this instance runs without
                // an authenticator.
                if(clazz==null){
                    _log.warn("JMX Authenticator is not specificed.");
                }else{
                    if(_log.isInfoEnabled()){
                        _log.info("Init JMX Authenticator: "+clazz);
                    }
                    try {
                        // The class needs an accessible no-argument constructor and must implement
                        // UserAuthentication. Any failure, including a bad cast, becomes a
                        // SecurityException that aborts construction of the connector server.
                        authenticator = (UserAuthentication) Class.forName(clazz).newInstance();
                    } catch (Exception e) {
                        throw new SecurityException("Create JMX Authenticator Error.", e);
                    }
                }
            if (authenticator != null) {
                _securityIntercepter = new JMXSecurityIntercepter(authenticator);
            } else {
                if(_log.isInfoEnabled()){
                    _log.info("Disable JMX Security.");
                }
            }
        } else {
            if(_log.isInfoEnabled()){
                _log.info("JMX Security Disabled.");
            }
        }
    }
    
    private static final Logger _log = Logger.getLogger(RebindableConnectorServer.class);
    
    
    
    @JMXSecurity(role = "admin, support, operator")
    @JMXOperation(description="stop JMXConnectorServer",impact=2)
    public void rebind() throws NamingException,IOException{
        String path = this.url.getURLPath();
        // Drops the /jndi/ prefix checked in the constructor, leaving the name to bind in the
        // registry context.
        String jndiURL = path.substring(6);
        logger.info("Rebind rmi registry for jmx server on: " + jndiURL);
        // InitialContext takes a Hashtable, which rejects null keys and values, hence
        // mapToHashtable.
        InitialContext ctx = new InitialContext(mapToHashtable(env));
        try {
            ctx.bind(jndiURL, rmiServer);
            logger.warn("Rebind rmi registry for jmx server successful on: " + jndiURL);
        } catch (NameAlreadyBoundException e) {
            // Looks up whatever is bound now; equals on the stubs tells whether the entry is
            // already this server.
            RMIServer _server = this.lookupConnector.findRMIServer(this.url, env);
            if(this.rmiServer.equals(_server)){
                // already bound to this server
            }else{
                try {
                    _server.getVersion(); // force to connect to the server
                    if(logger.isInfoEnabled()){
                        logger.info("Has another RMI Server bind on "+this.url);
                    }
                    // This NamingException is not a RemoteException, so it leaves the try and
                    // reaches the caller; a live foreign server keeps the name.
                    throw e;
                } catch (RemoteException re) {
                    // Only a ConnectException cause counts as dead and gets the entry replaced;
                    // other remote failures rethrow the original NameAlreadyBoundException.
                    if(re.getCause() instanceof ConnectException){
                        logger.info("Has dead RMI Server bind on "+this.url+", will rebind it");
                        ctx.rebind(jndiURL, rmiServer);
                        return;
                    }
                    throw e;
                }
                
            }
        } finally {
            // Closed on every path, including the rethrows and the early return.
            ctx.close();
        }
    }
    
    /**
     * Copies the map so the input stays unchanged, then drops a null key and every entry with a
     * null value; e.g. {a=1, b=null} gives a Hashtable holding just a=1.
     */
    private <K, V> Hashtable<K, V> mapToHashtable(Map<K, V> map) {
        HashMap<K, V> m = new HashMap<K, V>(map);
        if (m.containsKey(null))
            m.remove(null); // can't have null keys in Hashtable
        Iterator<V> i = m.values().iterator();
        while (i.hasNext()) {
            if (i.next() == null)
                i.remove(); // can't have null values either in Hashtable
        }
        return new Hashtable<K, V>(m);
    }

    public JMXServiceURL getAddress() {
        return this.url;
    }

    @Override
    public void registryDown(boolean down) {
        // do nothing
    }

    @Override
    public void registryReady(String registryHost, int registryPort) throws Exception {
        // Binds the stub again when the registry service reports it ready; exceptions from rebind
        // propagate to the notifier.
        this.rebind();
    }
    
    /**
     * Returns null until some instance has initialised security with an authenticator.
     */
    public static JMXAuthenticator getAuthenticator(){
    	return _securityIntercepter;
    }

}
