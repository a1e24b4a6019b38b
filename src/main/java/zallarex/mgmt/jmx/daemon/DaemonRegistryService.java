/*
 * RMI registry service for a daemon on a fixed port, built on ExternalJMXRegistryService.
 * getServiceURL blocks on this object until setupRegistry succeeds, then appends the path to
 * serviceURLPrefix. On a reported connection failure, a client-mode instance rethrows at once. A
 * launch-mode instance first tries to start a daemon process through RMIDaemonServer, unless a
 * snooze set by setSnoozePeriod is still running, and then rethrows the original exception.
 */
package zallarex.mgmt.jmx.daemon;

import zallarex.mgmt.jmx.rmi.ExternalJMXRegistryService;
import zallarex.mgmt.jmx.rmi.JMXRegistryService;

import java.io.IOException;

import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.log4j.Logger;
import org.galtevio.jmxproxy.resourceconnector.ResourceConnectionException;

public class DaemonRegistryService extends ExternalJMXRegistryService implements JMXRegistryService {
    private static final Logger logger=Logger.getLogger(DaemonRegistryService.class);
    /**
     * Epoch milliseconds before which no relaunch is tried; 0 means the first failure may relaunch
     * at once.
     */
    private long nextStartTime=0;
    private String deamonServerLauncher;
    private boolean launchMode;
    
    public DaemonRegistryService(int rmiPort, String serverLauncher, boolean launchMode){    
        super(rmiPort);
        this.deamonServerLauncher = serverLauncher;
        this.launchMode = launchMode;
    }
    
    public DaemonRegistryService(int rmiPort){    
        this(rmiPort, null, false);
    }
    
    @Override
    public int getRmiPort() {
        return rmiPort;
    }
    
    @Override
    public JMXServiceURL getServiceURL(String path) throws IOException {
        synchronized (this) {
            // wait has no timeout, so the thread resumes only when this object is notified or
            // wakes spuriously; the loop calls setupRegistry again each time.
            while (!setupRegistry()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupt when waiting for daemon ready");
                }
            }
            return new JMXServiceURL(serviceURLPrefix + path);
        }
    }

    protected void setSnoozePeriod(long snoozeInterval){
         // Example: 60000 blocks relaunches until one minute from now; zero or negative keeps the
         // current nextStartTime.
         if (snoozeInterval > 0){
             nextStartTime = System.currentTimeMillis()+snoozeInterval;            
         }
    }

    @Override
    protected Context detectDaemonFailure(ResourceConnectionException rcExeception) throws ResourceConnectionException {
        if (!launchMode){ //client
            throw rcExeception;
        }
        // snooze period is over, try to relaunch
        if (nextStartTime < System.currentTimeMillis()) {
            try {
            // A null or blank launcher uses the built-in launch for the port; otherwise the
            // launcher string is used as a command template together with the port.
            if (deamonServerLauncher == null || deamonServerLauncher.trim().length() == 0) {
                logger.info("try to launch daemon server for port " + rmiPort);
                RMIDaemonServer.launchDaemonServer(rmiPort);
            }
            else{
                    logger.info("try to launch daemon server with custimized cmd(template): " + deamonServerLauncher + " " + rmiPort);
                    RMIDaemonServer.launchDaemonServer(deamonServerLauncher, rmiPort);
                }
            }
            catch (IOException e) {
                logger.error("launch daemon server get process error", e);
            } 
            catch (Exception e) {
                logger.info("launch daemon server get error", e);
            }
        } else {
            // Remaining time in whole seconds by integer division, e.g. 4500 ms shows as 4.
            logger.info("In snooze, time to restart daemon server " + (nextStartTime - System.currentTimeMillis())/1000);
        }
        // Rethrown even after a launch attempt, leaving any retry to the caller.
        throw rcExeception;
    }
    
    public String toString() {
        // The suffix reflects checkStarted at the moment of the call.
        return "Daemon Registry: " + rmiPort + (!checkStarted() ? " (Not started)" : " (Ready)");
    }
}
