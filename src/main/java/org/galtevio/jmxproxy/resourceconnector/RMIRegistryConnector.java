/*
 * Connects to an RMI registry on localhost through JNDI and reports whether the naming context
 * still answers. connect closes any earlier context, builds one for the configured port (default
 * 1099) and checks it with a list call. It keeps the context in a field that check and close
 * reuse. A context that fails the check is closed and dropped.
 */
package org.galtevio.jmxproxy.resourceconnector;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class RMIRegistryConnector implements Resource<Context>
{
	private int port = 1099;
	private InitialContext context = null;
	

	public RMIRegistryConnector()
	{
	}
	
	public RMIRegistryConnector(int port)
	{
		this.port = port;
	}
	
	@Override
	public boolean check()
	{
		if(context == null)
		{
			return false;
		}
		try
		{
			// Liveness means listing the registry root succeeds; any NamingException marks the
			// registry as unreachable.
			validateContext(context);
			return true;
		}
		catch (NamingException e)
		{
			return false;
		}
	}

	@Override
	public void close() throws ResourceConnectionException
	{
		if(context != null)
		{
			try
			{
				context.close();
			}
			catch (NamingException e)
			{
				throw new ResourceConnectionException("Error when close resource",e);
			}
		}

	}

	@Override
	public Context connect() throws ResourceConnectionException
	{
		Hashtable<String,Object> params = new Hashtable<>();
		params.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.rmi.registry.RegistryContextFactory");
		// The registry is always addressed on localhost; only the port varies.
		params.put(Context.PROVIDER_URL,"rmi://localhost:" + port);
		try
		{
			// the context of an earlier connect is closed before it is replaced
			close();
			context = new InitialContext(params);
			validateContext(context);
		}
		catch (NamingException e)
		{
			// a context that fails validation is closed and dropped
			close();
			context = null;
			throw new ResourceConnectionException("Can not connect to registry",e);
		}
		
		return context;
	}
	
	/**
	 * Protected so a subclass can use a different probe. list on the empty name asks the registry
	 * for its root bindings and throws a NamingException if that fails.
	 */
	protected void validateContext(Context context) throws NamingException
	{
		context.list("");//invoke method to check state
	}
	
	public static void main( String ... args) throws NamingException
	{
			Hashtable<String,Object> params = new Hashtable<>();
		params.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.rmi.registry.RegistryContextFactory");
		params.put(Context.PROVIDER_URL,"rmi://localhost:" + 1);
			Context context = new  InitialContext(params);
			

			context.list("");//invoke method to check state
	}

	public boolean isConnectException(Throwable t)
	{
		return true;
	}
	
}
