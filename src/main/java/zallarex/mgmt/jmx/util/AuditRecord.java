/*
 * Mutable data holder for one audited JMX action: user and client IP, asofd, target object name,
 * action, duration, success flag, a description and a map of extra details. Each larger
 * constructor calls the next smaller one and then sets its own extra fields, ending at the
 * five-argument form. Fields no constructor sets stay at Java defaults of null, 0 and false.
 * Getters and setters give direct access with no checks.
 */
package zallarex.mgmt.jmx.util;

import java.util.Map;

public class AuditRecord {
    
    private String user;
    
    private String clientIp;
    
    /**
     * Taken as given from the caller; JMXActionRecorder passes 0.
     */
    private long asofd;
    
    private long duration;
    
    private String objectName;
    
    private String action;
    
    /**
     * Stays false unless a constructor with seven or more arguments or the setter sets it, so a
     * five-argument record reads as unsuccessful.
     */
    private boolean successStatus;
    
    private String description;
    
    private Map<String,Object> additionalInfo;
    
    /**
     * For building a record field by field with the setters.
     */
    public AuditRecord() {
        
    }
    
    public AuditRecord(String user,String clientIp, long asofd, String objectName, String action) {
        this.user = user;
        this.clientIp = clientIp;
        this.asofd = asofd;
        this.objectName = objectName;
        this.action = action;
    }
    
    public AuditRecord(String user, String clientIp, long asofd, String objectName, String action, long duration, boolean status) {
        this(user,clientIp,asofd,objectName,action);
        this.duration = duration;
        this.successStatus = status;
    }
    
    public AuditRecord(String user, String clientIp, long asofd, String objectName, String action, long duration, boolean status, String description) {
        this(user,clientIp,asofd,objectName,action,duration,status);
        this.description = description;
    }

    public AuditRecord(String user, String clientIp, long asofd, String objectName, String action, long duration, boolean status, String description, Map<String,Object> additionalInfo) {
        this(user,clientIp,asofd,objectName,action,duration,status,description);
        this.additionalInfo = additionalInfo;
    }
    
    
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public long getAsofd() {
        return asofd;
    }

    public void setAsofd(long asofd) {
        this.asofd = asofd;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored map itself, so changes made through it show in the record.
     */
    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, Object> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public boolean isSuccessStatus() {
        return successStatus;
    }

    public void setSuccessStatus(boolean successStatus) {
        this.successStatus = successStatus;
    }
    
}
