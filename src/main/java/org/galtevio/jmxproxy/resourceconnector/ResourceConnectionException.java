/*
 * Unchecked exception that the resource connectors throw when connecting or closing fails, often
 * wrapping the underlying IOException or NamingException as its cause.
 */
package org.galtevio.jmxproxy.resourceconnector;

public class ResourceConnectionException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public ResourceConnectionException()
	{
		super();
	}

	public ResourceConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ResourceConnectionException(String message)
	{
		super(message);
	}

	public ResourceConnectionException(Throwable cause)
	{
		super(cause);
	}

	
	
}
