/*
 * Finds or creates a JMX Timer MBean on an MBean server and wraps it so callers can attach
 * listeners and schedule notifications. getTimerService first tries the shared static name, then
 * any registered MBean whose class is Timer, and only otherwise registers and starts a new Timer
 * under the static name. The static name is write-once: setTimerObjectName works only while it is
 * still null, and getTimerObjectName fills in a default on first read, so a set after any get has
 * no effect. Listeners are added through the server and notifications through a TimerMBean proxy.
 */
package zallarex.mgmt.jmx.util;

import java.util.Date;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.timer.Timer;
import javax.management.timer.TimerMBean;

import org.apache.log4j.Logger;

public class JMXTimerService {
    
    private static final Logger LOGGER = Logger.getLogger(JMXTimerService.class);
    private static final String DEFAULT_TIMER_OBJECT_NAME = "GFI_Gemfire:name=Timer";
    /**
     * Shared by every instance and every getTimerService call; once non-null it is never replaced.
     */
    private static ObjectName timerObjectName;
    private MBeanServer server;
    private ObjectName  objectName;
    private TimerMBean timer;
    
    public static void setTimerObjectName(ObjectName objectName)  {
        if (timerObjectName==null)
            timerObjectName = ObjectName.getInstance(objectName);
    }
    
    public static ObjectName getTimerObjectName()  {
        if (timerObjectName==null)
            try {
                timerObjectName = ObjectName.getInstance(DEFAULT_TIMER_OBJECT_NAME);
            } catch (MalformedObjectNameException e) {
            }
        return timerObjectName;
    }
    
    public JMXTimerService(MBeanServer mbeanServer, ObjectName timerObjectName)  {
        server = mbeanServer;
        objectName = timerObjectName;
        // The false flag makes a proxy that is not a NotificationEmitter, which is why
        // addTimerListener registers listeners through the server instead.
        timer = MBeanServerInvocationHandler.newProxyInstance(mbeanServer, timerObjectName, TimerMBean.class, false);
    }

    
    /**
     * Synchronized on the class so two concurrent callers cannot both pass the lookups and both
     * try to register a Timer under the same name.
     */
    public static synchronized JMXTimerService getTimerService(MBeanServer mbeanServer)  {
        if (mbeanServer.isRegistered(getTimerObjectName()))
            return new JMXTimerService(mbeanServer, getTimerObjectName());
        
        // Matches on the MBean's class attribute equal to Timer's name; with several matches,
        // whichever the set iterates first is used.
        Set s = mbeanServer.queryNames(null, Query.eq(Query.classattr(), Query.value(Timer.class.getName())));
        if (!s.isEmpty())
            return new JMXTimerService(mbeanServer, (ObjectName) s.iterator().next());
        
        ObjectName _objectName = getTimerObjectName();
        Timer timer = new Timer();
        try {
            // The Timer is registered before start so it is reachable by name before it begins
            // emitting; any failure is logged and rethrown unchecked.
            mbeanServer.registerMBean(timer, getTimerObjectName());
            timer.start();
            LOGGER.info("Timer Notification Initialized.");
        } catch (Exception e) {
            LOGGER.warn("Timer Notification Init Failed.", e);
            throw new RuntimeException(e);
        }
        return new JMXTimerService(mbeanServer, _objectName);
    }
    
    public void addTimerListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        LOGGER.info("Register Timer Listener: " + listener.getClass());
        try {
            // Errors, such as the name no longer being registered, are only logged, so callers get
            // no signal that the listener was not added.
            server.addNotificationListener(objectName, listener, filter, handback);
        } catch (Exception e) {
            LOGGER.error("Register Notification Listener Error.", e);
        }
    }
    
    public void addTimerNotification(String type, String message, Object userData, Date date, long period)  {
        // Zero occurrences means the notification repeats without limit when period is non-zero,
        // or fires once when period is zero; fixed-rate scheduling counts each period from the
        // scheduled time, not the actual send.
        timer.addNotification(type, message, userData, date, period, 0, true);
    }
}
