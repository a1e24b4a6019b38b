/*
 * Opens a JMX remote connection to one service URL with a user name and password, and lets callers
 * probe and close it through the Resource contract. The connection built by connect is kept in a
 * field, and check and close then use that field. A SecurityException while connecting starts a
 * back-off window. Until authenTimeout milliseconds have passed, connect fails at once without
 * contacting the server.
 */
package org.galtevio.jmxproxy.resourceconnector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * JMXConnectorConnector is a implementation of {@link Resource} for {@link JMXConnector}
 * 
 *
 */
public class JMXConnectorConnector implements Resource<JMXConnector>
{
    
    private final static Logger	logger = Logger.getLogger(JMXConnectorConnector.class);

    private JMXServiceURL url;
    
    private String username;
    
    private String password;
    
    private JMXConnector connector = null;
    
    /**
     * Milliseconds that connect refuses to retry after a security failure; 300000 is five minutes.
     * authenNextTime is the wall-clock moment that window ends, and 0 means no window is active.
     */
    private long authenTimeout = 300000; //5 minutes
    private long authenNextTime = 0;
    
    public JMXConnectorConnector(JMXServiceURL url, String username, String password)
    {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * @return the authenTimeout
     */
    public long getAuthenTimeout()
    {
        return authenTimeout;
    }

    /**
     * @param authenTimeout the authenTimeout to set
     */
    public void setAuthenTimeout(long authenTimeout)
    {
        // Zero is allowed: the window then ends at the failure's own millisecond, so the next
        // connect goes to the server.
        if( authenTimeout < 0)
        {
            throw new IllegalArgumentException(authenTimeout + " is less than 0");
        }
        this.authenTimeout = authenTimeout;
    }

    /**
     * Leaves username and password null, so connect sends a credentials array of two nulls.
     */
    public JMXConnectorConnector(JMXServiceURL url)
    {
        this.url = url;
    }
    
    @Override
    public boolean check()
    {
        if(connector != null)
        {
            try
            {
                // This is a remote call through the live connection. An IOException means the link
                // is gone and the resource counts as inactive.
                connector.getMBeanServerConnection().getMBeanCount();
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public void close() throws ResourceConnectionException
    {
        if(connector != null)
        {
            try
            {
                connector.close();
            }
            catch (IOException e)
            {
                throw new ResourceConnectionException("Error when close resource",e);
            }
        }

    }
    
    /**
     *<code>connect</code> will not call again within the authentication timeout
     * after a security exception was raised
     * 
     */
    @Override
    public JMXConnector connect() throws ResourceConnectionException
    {
        // Example: a security failure at time 1000 with the default timeout sets authenNextTime to
        // 301000, so every call before then throws here.
        if(System.currentTimeMillis() < authenNextTime)
        {
            logger.info("Snooze for last authentication error");
            throw new ResourceConnectionException("Can not connect to JMXServer due to last security issue");
        }
        try
        {
            Map<String,Object> env = new HashMap<String,Object>();
            // JMX remote credentials are passed as a two-element String array of user name, then
            // password.
            env.put(JMXConnector.CREDENTIALS, new String[]{username,password});
            connector =JMXConnectorFactory.connect(url,env); 
        }
        catch(SecurityException e)
        {
            authenNextTime = System.currentTimeMillis() + authenTimeout;
            logger.warn("connecting fail due to security checking: " + url + e.getMessage(), e);
            throw new ResourceConnectionException("Can not connect to JMXServer due to security issue",e);
        }
        catch (IOException e)
        {
            throw new ResourceConnectionException("Can not connect to JMXServer",e);
        }
        return connector;
    }

	public boolean isConnectException(Throwable t)
	{
		return true;
	}

}
