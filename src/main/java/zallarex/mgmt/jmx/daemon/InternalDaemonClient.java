/*
 * A DefaultDaemonClient variant that skips the parent's configuration and registry setup and
 * connects straight to a location or global daemon, chosen by the internal flag. It reuses the
 * parent's connector setup, so readiness, connection storage and listener calls behave as in the
 * parent.
 */
package zallarex.mgmt.jmx.daemon;

import zallarex.gemfire.config.misc.MisConfigUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.galtevio.jmxproxy.resourceconnector.ResourceConnector;

public class InternalDaemonClient extends DefaultDaemonClient
{
	private final static Logger logger = Logger.getLogger(InternalDaemonClient.class);
	private ResourceConnector jmxServResCon;
	private int port;
	private boolean internal;
	private JMXServiceURL url;

	public void addListener(DaemonJMXListener listener){
		listeners.add(listener);
	}

	public InternalDaemonClient(boolean internal){
		super(internal);
		try
		{this.internal=internal;
			loadProp();
			registerToDaemon();
			logger.info("finished register to daemon....");
		}catch (Exception e) {
			logger.error(e);
		}
	}
	private void loadProp() throws MalformedURLException, UnknownHostException  {
		Properties prop = MisConfigUtil.getInstance().getparamsByGroupName("daemonClient",false);
		port= Integer.decode(prop.getProperty("daemon-server-port"));
		if(internal)
			url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+ MisConfigUtil.getInstance().getLocationDaemon()+":"+port+"/locationDaemon");
		else
			url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+ MisConfigUtil.getInstance().getGlobalDaemon()+":"+port+"/globalDaemon");
	}
	private void registerToDaemon() throws IOException{
		logger.info("start as url " +url);
		jmxServResCon = setupJMXServerResConnector(url, System.getProperty("user.name"), "");
		jmxServResCon.start();
	}
}
