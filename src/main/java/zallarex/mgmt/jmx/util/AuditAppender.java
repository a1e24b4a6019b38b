/*
 * Contract for a named sink that receives each AuditRecord to write out.
 */
package zallarex.mgmt.jmx.util;

public interface AuditAppender {
    
    public void writeAudit(AuditRecord record);
    
    public String getName();
    
}
