/*
 * Object-name constants built once when the class loads. makeObjectName turns checked exceptions
 * from ObjectName.getInstance into IllegalArgumentException so it can serve as a static field
 * initialiser. A bad name string therefore makes class initialisation itself fail.
 */
package zallarex.mgmt.jmx.daemon;

import javax.management.ObjectName;

public class DaemonConstants
{
    public static final ObjectName DAEMON_JMX_OBJ_NAME = makeObjectName("Daemon:name=Deamon");
    public static final String DOMAIN_DAEMON = "daemon";
    public static final ObjectName SERVERMGMT_REMOTE_SERVER_OBJ_NAME = makeObjectName("ServerManagement:type=RemoteServer");
    
    private static ObjectName makeObjectName(String objectNameString)
    {
        try
        {
            return ObjectName.getInstance(objectNameString);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid object name: " + objectNameString, e);
        }
    }
}
