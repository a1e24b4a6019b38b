/*
 * Callback interface: onConnect receives an MBeanServerConnection and may throw, disconnected
 * takes no arguments.
 */
package zallarex.mgmt.jmx.daemon;

import javax.management.MBeanServerConnection;

public interface DaemonJMXListener
{
    void onConnect(MBeanServerConnection connection) throws Exception;
    
    void disconnected();

}
