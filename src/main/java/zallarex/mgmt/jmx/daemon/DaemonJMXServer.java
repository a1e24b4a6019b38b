/*
 * Implements DaemonJMXServerMBean on top of NotificationBroadcasterSupport. stopDaemon broadcasts
 * a SNOOZE_TIME notification and then closes the supplied Closeable on a separate thread.
 * getBindings lists names bound in a started local registry. The log level methods read or set
 * log4j levels, mapping empty and root-style names to the root logger.
 */
package zallarex.mgmt.jmx.daemon;

import zallarex.mgmt.jmx.daemon.agent.DaemonJMXServerMBean;
import zallarex.mgmt.jmx.rmi.JMXRegistryService;
import zallarex.mgmt.jmx.rmi.LocalJMXRegistryService;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class DaemonJMXServer extends NotificationBroadcasterSupport implements DaemonJMXServerMBean {
    static final String SNOOZE_TIME = "SNOOZE_TIME";
    /**
     * Notification sequence numbers; incrementAndGet makes the first one 1.
     */
    private AtomicLong seq = new AtomicLong();
    private Closeable closeable;
    private JMXRegistryService regServ;
    
    /**
     * Lookup is case-sensitive, so setLog4jLogLevel ignores a level given as "debug" rather than
     * "DEBUG".
     */
    private static Map<String, Level> log4jLogLv = new HashMap<String, Level>();
    static {
        log4jLogLv.put("DEBUG", Level.DEBUG);
        log4jLogLv.put("INFO",  Level.INFO);
        log4jLogLv.put("WARN", Level.WARN);
        log4jLogLv.put("ERROR", Level.ERROR);
        log4jLogLv.put("FATAL", Level.FATAL);
    }
    
    public DaemonJMXServer(JMXRegistryService regServ, Closeable  closeable) {
        this.closeable = closeable;
        this.regServ = regServ;
    }

    /**
     *
     * stop daemon with snooze
     *
     * @throws IOException
     */
    public String stopDaemon(long snoozeSeconds) throws IOException {
        String snoozeMsg = "Stop Daemon and snooze in " + snoozeSeconds + " seconds.";
        Notification snoozeNotfication = new Notification(SNOOZE_TIME, this, seq.incrementAndGet(), snoozeMsg);
        // The user data is the snooze in milliseconds as a Long, e.g. snoozeSeconds 30 gives
        // 30000.
        snoozeNotfication.setUserData(TimeUnit.SECONDS.toMillis(snoozeSeconds));
        sendNotification(snoozeNotfication);
        // Closing runs one second later on another thread, so the notification and the returned
        // message are sent before shutdown starts; exceptions from close are swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    closeable.close();
                } catch (Exception ex) {
                }

            }
        }).start();
        return snoozeMsg;
    }

    @Override
    public List<String> getBindings() throws IOException {
        // Returns null when the registry is not started or is not a LocalJMXRegistryService.
        if (this.regServ.checkStarted() && this.regServ instanceof LocalJMXRegistryService)
            return Arrays.asList(((LocalJMXRegistryService) regServ).getRegistry().list());
        return null;
    }

    @Override
    public void setLog4jLogLevel(String name, String level) throws Exception {        
        Logger logger = null;
        // Null, blank, exactly "String", and "rootCategory" or "rootLogger" in any case all select
        // the root logger.
        if (!isEmpty(name) && !"String".equals(name) && !"rootCategory".equalsIgnoreCase(name) && !"rootLogger".equalsIgnoreCase(name))
            logger = Logger.getLogger(name);
        else
            logger = Logger.getRootLogger();
        // An unknown level string leaves the logger unchanged without any error.
        if (log4jLogLv.containsKey(level))
            logger.setLevel(log4jLogLv.get(level));
    }

    private boolean isEmpty(String name) {
        return name == null || name.trim().length() == 0;
    }

    @Override
    public String getLog4jLogLevel(String name) {
        // Reports the effective level, so a logger with no level of its own shows the one it
        // inherits.
        if (!isEmpty(name) && !"String".equals(name) && !"rootCategory".equalsIgnoreCase(name) && !"rootLogger".equalsIgnoreCase(name))
            return String.valueOf(Logger.getLogger(name).getEffectiveLevel());
        else
            return String.valueOf(Logger.getRootLogger().getEffectiveLevel()); 
    }
}
