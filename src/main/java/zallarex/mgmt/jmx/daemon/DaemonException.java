/*
 * Unchecked exception declared by DaemonClient.getService; its four constructors pass message and
 * cause straight to RuntimeException, so throwers need not declare it.
 */
package zallarex.mgmt.jmx.daemon;

public class DaemonException extends RuntimeException
{

    private static final long serialVersionUID = -771079332813932069L;

    public DaemonException()
    {
        super();
    }

    public DaemonException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DaemonException(String message)
    {
        super(message);
    }

    public DaemonException(Throwable cause)
    {
        super(cause);
    }

    
}
