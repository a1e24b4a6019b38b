/*
 * Turns a key string into Properties holding a java.net.URL under "url". Keys with the
 * ConfigSource scheme are split into an optional config file, a workspace and a resource, and the
 * URL is looked up through a configuration service connection. Any other key is parsed as a URL,
 * or as a file path if that fails. A file URL is replaced by a context classloader resource of the
 * same path when one exists. Exceptions come out as GFIMessengerException.
 */
package zallarex.messaging.gemfire.util;

import zallarex.config.GFIConfiguration;
import zallarex.messaging.GFIMessengerException;
import zallarex.messaging.mis.AbstractMessengerInfoService;
import zallarex.messaging.utils.GFIConfigurationUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MISFileStreamService extends AbstractMessengerInfoService
{
	/**
	 * The stored value is the URL object itself, not its string form.
	 */
	public static final String KEY_URL = "url";
	private static final String STREAM_PROTOCOL = "stream";
	private static final String SCHEME_CONFIG_SOURCE = "ConfigSource";
	private static final String CONFIG_WORKSPACE = "gficonfig.workspace";
	private static final String DEFAULT_WORKSPACE = "GFIMessenger";
	
	private static final Logger _log = Logger.getLogger(MISFileStreamService.class.getName());
	
	@Override
	protected Properties doGetMessengerInfo(String sKey) throws GFIMessengerException
	{
		_log.info(sKey);
		Properties props = new Properties();
		try 
		{
			URI fileURI = new URI(sKey);
			String schema = fileURI.getScheme();
			if (SCHEME_CONFIG_SOURCE.equals(schema))
			{
				sKey = fileURI.getSchemeSpecificPart();
				if (sKey.startsWith("//"))
				{
					sKey = sKey.substring(2);
				}
				try
				{
					String workspace = null;
					String configFile = null;
					String localKey = sKey;
					// optional "<configFile>:" prefix
					String[] parts = sKey.split(":", 2);
					// Example: "cfg:ws/a.html" gives configFile "cfg" and localKey "ws/a.html".
					// That then splits into workspace "ws" and resource "a.html", and the
					// connection is created with "cfg.xml".
					if (parts.length > 1)
					{
						configFile = parts[0];
						localKey = parts[1];
					}
					String resource = null;
					// optional "<workspace>/" prefix
					parts = localKey.split("/", 2);
					if (parts.length > 1)
					{
						workspace = parts[0];
						resource = parts[1];
					}
					else
					{
						workspace = System.getProperty(CONFIG_WORKSPACE);
						resource = localKey;
					}
					if (workspace == null || workspace.length() == 0)
					{
						workspace = DEFAULT_WORKSPACE;
					}
					// Passes null when there is no config file prefix; otherwise ".xml" is
					// appended to the prefix.
					GFIConfiguration gcConfig = GFIConfigurationUtil.createConfigServiceConnection(configFile == null ? null : configFile + ".xml");
					if (gcConfig == null)
					{
						throw new GFIMessengerException("There is no configuration service for [" + workspace + "]");
					}
					if (_log.isDebugEnabled())
					{
						_log.debug("Using Workspace [" + workspace + "]");
						_log.debug("Resource name is [" + resource + "]");
					}
					// Only the first returned URL is kept. An empty array throws here, and that is
					// caught and wrapped below.
					URL[] urls = gcConfig.getDocumentURL_WS(workspace, resource);
					props.put(KEY_URL, urls[0]);
				}
				catch(Throwable tExcept)
				{
					throw new GFIMessengerException(tExcept);
				}			
			}
			else
			{
				URL url = null;
				try
				{
					url = new URL(sKey);
				}
				catch(MalformedURLException ex)
				{
					if (url == null)
					{
						url = new URL("file://" + sKey);
					}
				}
				if (url.getProtocol().equalsIgnoreCase("file"))
				{
					// prefer a classpath resource of the same path if one exists
					String fullPath = url.toExternalForm().replaceAll("^file:/*", "");
					URL resourceURL = Thread.currentThread().getContextClassLoader().getResource(fullPath);					
					if (resourceURL != null)
					{
						url = resourceURL;
						if (_log.isDebugEnabled())
						{
							_log.debug("Resource [" + fullPath + "] will be loaded from classloader [" + url + "]");
						}
					}
				}
				// Non-file URLs are stored unchanged.
				props.put(KEY_URL, url);					
			}
			return props;
		}
		catch(GFIMessengerException ex)
		{
			// Rethrown as is so it is not wrapped a second time by the general catch.
			throw ex;
		}
		catch(Exception ex)
		{
			throw new GFIMessengerException(ex);
		}
	}

	@Override
	public String getProtocol()
	{
		return STREAM_PROTOCOL;
	}
	
	public static void main(String[] args)
	{
		MISFileStreamService inst = new MISFileStreamService();
		String sKey = "ConfigSource://203.0.113.10:6789/b.html";
		try
		{
			URI fileURI = new URI("http://203.0.113.10:6789/b.html");
			System.out.println(fileURI.getScheme());
			System.out.println(fileURI.getPath());
			System.out.println(fileURI.getHost());	
			System.out.println(fileURI.getPort());	
			System.out.println(fileURI.getSchemeSpecificPart());	
			Properties prop = inst.getMessengerInfo(sKey);
			URL url = new URL("file://c:/temp/abc.txt");
			System.out.println(url);
			System.out.println(prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
