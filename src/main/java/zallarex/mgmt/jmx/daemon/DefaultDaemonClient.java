/*
 * Client side of a daemon JMX link: reads the daemonClient configuration group, instantiates the
 * listed DaemonJMXListener classes, and connects through a ResourceConnector to a service URL
 * supplied by a registry service. Connection notifications drive the rest: on connect the
 * MBeanServerConnection is stored, every listener's onConnect is called and a ready flag is
 * raised; on disconnect the connection is cleared, the flag dropped and listeners told. getService
 * blocks on that flag through a lock and condition, then returns the first matching listener. In
 * launch mode a second handler subscribes to the daemon MBean and passes snooze periods to the
 * registry service.
 */
package zallarex.mgmt.jmx.daemon;

import zallarex.gemfire.config.misc.MisConfigUtil;
import zallarex.mgmt.jmx.rmi.JMXRegistryService;
import zallarex.mgmt.jmx.rmi.LocalJMXRegistryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.galtevio.jmxproxy.resourceconnector.JMXConnectorConnector;
import org.galtevio.jmxproxy.resourceconnector.ResourceConnector;
import org.galtevio.jmxproxy.resourceconnector.ResourceNotification;

public class DefaultDaemonClient extends DaemonClient {
    private final static Logger logger = Logger.getLogger(DefaultDaemonClient.class);

    /**
     * Package-visible so subclasses can append listeners; registration order decides which
     * instance getService returns.
     */
    List<DaemonJMXListener> listeners = new ArrayList<DaemonJMXListener>();
    private ResourceConnector jmxServResCon;
    private Lock readyLock = new ReentrantLock();
    private Condition readyCondition = readyLock.newCondition();
    /**
     * Guarded by readyLock; true from a connect notification until the next disconnect.
     */
    private boolean daemonReady;
    private int rmiPort;
    private String deamonServerLauncher;
    private boolean launchMode;
    private JMXRegistryService registryService;
    private MBeanServerConnection daemonServerConnection;
    private String daemonDomain;
    /**
     * Sets up no configuration, registry service or connection, for subclasses that build their
     * own.
     */
    public DefaultDaemonClient(boolean internal){}
    public DefaultDaemonClient(){
        try{
            loadProp();
        }catch(DaemonException e){
            if(logger.isInfoEnabled()){
                logger.info("cannot init daemon client configuration", e);
            }
            throw e;
        }
        try{
            // Launch mode uses the daemon-launching registry; otherwise a local registry on the
            // same port is used and the daemon is started in this process below.
            registryService =
                launchMode? new DaemonRegistryService(rmiPort, deamonServerLauncher, launchMode):
                    new LocalJMXRegistryService(rmiPort);
            connectToDaemon();
        }catch(IOException e){
            throw new DaemonException("connect to daemon error", e);
        }
        // Exact class comparison, so a subclass of LocalJMXRegistryService does not trigger the
        // in-process launch; the connector has already been started by this point.
        if(registryService.getClass() == LocalJMXRegistryService.class){
            try{
                RMIDaemonServer.launchDaemonService(rmiPort);
            }catch(Exception e){
                // A failed in-process launch is only logged and the client stays constructed.
                logger.warn("start daemon service in process error", e);
            }
        }
    }
    private void loadProp() throws DaemonException {
        Properties prop = MisConfigUtil.getInstance().getparamsByGroupName("daemonClient",false);
        String serverPort = prop.getProperty("daemon-server-port");
        if(serverPort == null){
            rmiPort = RMIDaemonServer.DefaultPort;
        }else{
            try{
                // Integer.decode accepts decimal, hex and octal forms, e.g. "0x1F90" gives 8080;
                // an unparsable value falls back to the default port like a missing one.
                rmiPort = Integer.decode(serverPort);
            }catch(NumberFormatException e){
                rmiPort = RMIDaemonServer.DefaultPort;
            }
        }
        String[] clientList=prop.getProperty("daemon-client","").split(",");
        for(String clientName: clientList){
            // Empty names, as produced by a blank or missing list, are skipped.
            if(clientName.length()!=0){
                registerDaemonClient(clientName,prop.getProperty(clientName));
            }
        }
        deamonServerLauncher = prop.getProperty("daemon-server-launcher");
        if(deamonServerLauncher!=null && deamonServerLauncher.trim().length() == 0){
            deamonServerLauncher = null;
        }
        // The daemon.launch system property overrides the daemon-launcher setting; with both
        // missing, parseBoolean(null) yields false.
        launchMode = Boolean.parseBoolean(System.getProperty("daemon.launch", prop.getProperty("daemon-launcher")));
        daemonDomain=prop.getProperty("daemon-domain", DaemonConstants.DOMAIN_DAEMON);
        
    }
    private void registerDaemonClient(String clientName, String clientClass) throws DaemonException {
        try{
            Class<?> clz=Class.forName(clientClass);
            Object instance=clz.newInstance();
            // A class that is not a DaemonJMXListener fails this cast, which like any
            // instantiation error becomes a DaemonException and aborts construction.
            listeners.add((DaemonJMXListener)instance);
        }catch(Exception e){
            throw new DaemonException("cannot register daemon service provider - "+ clientName +" with class name: "+clientClass,e);
        }
    }
    public JMXRegistryService getRegistryService(){
        return registryService;
    }
    public <T> T getService(Class<? extends T> clz) throws DaemonException{
        readyLock.lock();
        try{
            // Ignores interrupts; the loop rechecks after each signal, so a wake-up caused by a
            // disconnect keeps the caller waiting.
            while(!daemonReady){
                readyCondition.awaitUninterruptibly();
            }
        }finally{
            readyLock.unlock();
        }
        // The first listener that is an instance of clz wins; none matching throws
        // DaemonException.
        for(DaemonJMXListener listener: listeners){
            if(clz.isInstance(listener)){
                return clz.cast(listener);
            }
        }
        throw new DaemonException("no service for " + clz.getName());
    }
    
    private void connectToDaemon() throws IOException{
        // Authenticates as the current system user with an empty password.
        jmxServResCon = setupJMXServerResConnector(registryService.getServiceURL(getDaemonDomain()), System.getProperty("user.name"), "");
        if(launchMode){
            // Added before start() so the relaunch handler is attached ahead of the connector's
            // first notification.
            initRelaunch();
        }
        jmxServResCon.start();
    }
    private void initRelaunch() {
        jmxServResCon.addNotificationListener(new NotificationListener(){
            public void handleNotification(Notification notification,Object handback) {
                if(ResourceNotification.TYPE_CONNECTED.equals(notification.getType())){
                    JMXConnector connector = (JMXConnector) notification.getSource();
                    logger.info("JMX connection is connected, register daemon snooze listener");
                    try{
                        // Subscribes this same handler to the daemon MBean, so later SNOOZE_TIME
                        // notifications from the daemon reach the else branch below.
                        connector.getMBeanServerConnection().addNotificationListener(
                                DaemonConstants.DAEMON_JMX_OBJ_NAME, this, null, null);
                    } catch (InstanceNotFoundException e) {
                        if(logger.isInfoEnabled()){
                            logger.info("cannot register notification listener to daemon server", e);
                        }
                    } catch (IOException e) {
                        if(logger.isInfoEnabled()){
                            logger.info("cannot register notification listener to daemon server", e);
                        }
                    }
                }else if(DaemonJMXServer.SNOOZE_TIME.equals(notification.getType()) && notification.getUserData() instanceof Number){
                    ((DaemonRegistryService) registryService).setSnoozePeriod(((Number)notification.getUserData()).longValue());
                }
            }
        }, null, null);
    }
    protected String getDaemonDomain(){
        return daemonDomain;
    }
    protected ResourceConnector setupJMXServerResConnector(JMXServiceURL serviceURL, String username, String password){
        ResourceConnector resConn = new ResourceConnector(createJMXConnectorConnector(serviceURL, username, password));
        resConn.addNotificationListener(new NotificationListener(){
            public void handleNotification(Notification notification, Object handback) {
                if(ResourceNotification.TYPE_CONNECTED.equals(notification.getType())){
                    JMXConnector connector = (JMXConnector) notification.getSource();
                    logger.info("JMX connection is connected, sending events to daemon listeners");
                    try{
                        try {
                            // If this fails the previous value is kept, and listeners are still
                            // called, each fetching the connection itself.
                            daemonServerConnection = connector.getMBeanServerConnection(); 
                        } catch (IOException e) {
                            logger.warn("cannot get server connection", e);
                        }
                        for(DaemonJMXListener listener: listeners){
                            try{
                                listener.onConnect(connector.getMBeanServerConnection());
                            }catch(Exception e){
                                logger.warn("cannot notify listener " + listener + " when daemon JMX is ready", e);
                            }
                        }
                    }finally{
                        // Set in finally so getService waiters are released even when notifying
                        // listeners throws.
                        setDaemonReady(true);
                    }
                }else if(ResourceNotification.TYPE_DISCONNECTED.equals(notification.getType())){
                    logger.info("JMX connection is disconnected, sending events to daemon listeners");
                    daemonServerConnection = null;
                    // Cleared before listeners are told, so getService calls made meanwhile block
                    // until the next connect.
                    setDaemonReady(false);
                    for(DaemonJMXListener listener: listeners){
                        listener.disconnected();
                    }
                }
            }
        }, null, null);
        return resConn;
    }
    protected JMXConnectorConnector createJMXConnectorConnector(JMXServiceURL serviceURL, String username, String password){
        if(username == null){
            return new JMXConnectorConnector(serviceURL);
        }else{
            return new JMXConnectorConnector(serviceURL, username, password);
        }
    }
    private void setDaemonReady(boolean status){
        readyLock.lock();
        try{
            daemonReady = status;
            // signalAll wakes every waiter; each rechecks the flag itself.
            readyCondition.signalAll();
        }finally{
            readyLock.unlock();
        }
    }
    public MBeanServerConnection getJMXServerConnection(){
        // Null before the first connect and after any disconnect.
        return daemonServerConnection;
    }
}
