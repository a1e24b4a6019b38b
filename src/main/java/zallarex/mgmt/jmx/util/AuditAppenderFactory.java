/*
 * Process-wide singleton that passes each AuditRecord to every registered AuditAppender and holds
 * location, host and process name strings. Appenders sit in a copy-on-write list, so register and
 * unregister can run while record iterates over a snapshot. record is synchronized, so records go
 * out one at a time and reach the appenders in the same order. An exception from one appender is
 * logged, and the remaining appenders still get the record.
 */
package zallarex.mgmt.jmx.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class AuditAppenderFactory {
    
    private static final Logger _log = Logger.getLogger(AuditAppenderFactory.class);
        
    private List<AuditAppender> appenders = new CopyOnWriteArrayList<AuditAppender>();
    
    private String location;
    
    private String hostName;
    
    private String processName;
    
    private AuditAppenderFactory() {
    }

    private static AuditAppenderFactory instance = new AuditAppenderFactory();
    
    public static AuditAppenderFactory getInstance() {
        return instance;
    }
    
    /**
     * Null is ignored; the same appender added twice receives every record twice.
     */
    public void registerAuditAppender(AuditAppender auditAppender) {
        if (auditAppender != null) {
            appenders.add(auditAppender);
            _log.info("add AuditAppender " + auditAppender.getName() + ", total is " + appenders.size());
        }
    }
    
    /**
     * Removes one occurrence, matched by equals; null is ignored.
     */
    public void unregisterAuditAppender(AuditAppender auditAppender) {
        if (auditAppender != null) {
            appenders.remove(auditAppender);
            _log.info("remove AuditAppender " + auditAppender.getName() + ", total is " + appenders.size());
        }
    }
    
    public synchronized void record(AuditRecord record) {
        for (AuditAppender appender : appenders) {
            try {
                appender.writeAudit(record);
            } catch (Exception ex) {
                _log.warn("", ex);
            }
        }        
    }

    public String getLocation() {
        return location;
    }

    public String getHostName() {
        return hostName;
    }

    public String getProcessName() {
        return processName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
    
}
