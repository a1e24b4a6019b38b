package zallarex.messaging;

/**
 * Checked exception of the messenger and configuration services.
 */
public class GFIMessengerException extends Exception
{

    private static final long serialVersionUID = 2203165466871458322L;

    public GFIMessengerException(String message)
    {
        super(message);
    }

    /**
     * The detail message becomes the cause's toString.
     */
    public GFIMessengerException(Throwable cause)
    {
        super(cause);
    }

}
