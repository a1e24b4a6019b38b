/*
 * Loads a named configuration group that lists daemon services, instantiates each listed class and
 * exposes it as an MBean on the server handed over on connect. Instances are kept in a map keyed
 * by an ObjectName derived from their class, so they survive disconnects and are registered again
 * on each onConnect. Failures are logged and recorded per class name in an error map, which a
 * later successful registration or unregistration clears. Reloading unregisters everything, then
 * reads the configuration again and registers its services.
 */
package zallarex.mgmt.jmx.daemon;

import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.gemfire.config.misc.MisConfigUtil;
import zallarex.mgmt.jmx.daemon.agent.DaemonServiceManagerMBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class DaemonServiceManager implements DaemonServiceManagerMBean, DaemonJMXListener{
    private final static Logger logger = Logger.getLogger(DaemonServiceManager.class);
    /**
     * Entries are added or replaced but never removed here, so unregistered services stay listed
     * and come back on the next connect.
     */
    private Map<ObjectName, Object> services = new HashMap<ObjectName, Object>();
    private MisConfigUtil misConfig = MisConfigUtil.getInstance();
    /**
     * Null until onConnect; while null, registerDaemonService only stores the instance.
     */
    private MBeanServer server;
    /**
     * Maps a service class name to its last failure message; this live map is what
     * listErrorDaemonServices returns.
     */
    private Map<String, String> errorServices = new HashMap<String, String>();
    private String daemonConfig;

    public DaemonServiceManager(String daemonConfig){
        this.daemonConfig = daemonConfig;
        try {
            initDaemonServices(loadServiceDef(daemonConfig));
        } catch (IOException e) {
            // A failure to read the configuration aborts construction; failures of single services
            // do not.
            throw new DaemonException("daemon service manager start error", e);
        } 
    }
    private Properties loadServiceDef(String daemonConfig) throws IOException {
        return misConfig.getparamsByGroupName(daemonConfig,false);
    }
    private void initDaemonServices(Properties prop) {
        // For example, daemon-service=a,b with a=x.A and b=x.B yields names a and b, each resolved
        // to its class name through the same properties.
        String[] serviceList=prop.getProperty("daemon-service","").split(",");
        for(String service: serviceList){
            String serviceClassName = prop.getProperty(service);
            try{
                registerDaemonService(serviceClassName);
            }catch(Throwable t){
                String msg = "cannot register damemon service " + service + " for class " + serviceClassName;
                errorServices .put(serviceClassName, msg + ": " + t);
                logger.error(msg, t);
            }
        }
    }
    public void onConnect(MBeanServerConnection serverConnection) throws Exception {
        // The cast needs a connection object that is itself an MBeanServer; any other kind fails
        // here with ClassCastException before anything is registered.
        server = (MBeanServer)serverConnection;
        // The manager registers itself first, so a failure here stops all service registration for
        // this connection; disconnected leaves it registered, so a later onConnect on the same
        // server finds it there.
        if (!server.isRegistered(ObjectNameFactory.resolveFromClass(DaemonServiceManager.class)))
            server.registerMBean(this, ObjectNameFactory.resolveFromClass(DaemonServiceManager.class));
        for(Map.Entry<ObjectName, Object> entry: services.entrySet()){
            try{
                registerService0(entry.getKey(), entry.getValue());
            }catch(Throwable t){
            	String serviceClassName = entry.getValue().getClass().getName();
                String msg = "cannot register damemon service for class " + serviceClassName;
                errorServices.put(serviceClassName, msg + ": " + t);
                logger.error(msg, t);
            }
        }
    }
    public void disconnected() {
        // Unregisters each stored service but keeps its instance; a failure, including the one
        // from a null server before any connect, is only logged.
        Set<ObjectName> keys = new HashSet<ObjectName>(services.keySet());
        for(ObjectName objname: keys){
            try{
                unRegisterDaemonService(objname.toString());
            }catch(Throwable t){
                String msg = "cannot unregister damemon service for "+ objname;
                logger.error(msg, t);
            }
        }
    }
    
    public List<ObjectName> listDaemonServices() {
        return new ArrayList<ObjectName>(services.keySet());
    }
    
    public void registerDaemonService(String serviceClassName) throws Exception {
	Class<?> clz = Class.forName(serviceClassName);
	if (logger.isDebugEnabled()) {
            logger.debug("Regester "+ serviceClassName);
        }
        // The ObjectName comes from the runtime class, so two entries naming the same class share
        // one name and the later instance replaces the earlier in the map.
        Object instance = clz.newInstance();
        ObjectName objectName = ObjectNameFactory.resolveFromClass(instance.getClass());
        services.put(objectName, instance);
        if(server != null){
            registerService0(objectName, instance);
        }
    }
    private void registerService0(ObjectName objectName, Object instance)throws JMException {
        // registerMBean rejects a name already on the server, so registering twice without
        // unregistering ends up in the error map.
        server.registerMBean(instance, objectName);
        errorServices.remove(instance.getClass().getName());
    }
    public void unRegisterDaemonService(String serviceObjectName) throws Exception {
        ObjectName objectName = new ObjectName(serviceObjectName);
        // Names not in the services map are ignored; known ones are removed from the server only,
        // not from the map.
        Object instance = services.get(objectName);
        if(instance!=null){
            server.unregisterMBean(objectName);
            errorServices .remove(instance.getClass().getName());
        }
    }
    public Map<String, String> listErrorDaemonServices() {
        return errorServices ;
    }
    public void reloadDaemonServices() {
        Properties prop;
        try {
            prop = loadServiceDef(daemonConfig);
        } catch (IOException e) {
            throw new RuntimeException("cannot load service defination", e);
        }
        // Services dropped from the new configuration stay in the map and are registered again on
        // the next onConnect.
        disconnected();
        initDaemonServices(prop);
    }
}
