/*
 * Runs an embedded HTTP server behind an MBean interface, taking its port and root path from the
 * "email" configuration group. Constructing it starts the server; start and stop are synchronized
 * and treat a non-null httpd as running, so a second start returns false until stop clears it.
 */
package zallarex.mgmt.jmx.daemon.services.http;

import zallarex.gemfire.config.misc.MisConfigUtil;
import zallarex.nano.internal.server.HttpServer;

import java.util.Properties;

public class HttpService implements HttpServiceMBean {
	private static MisConfigUtil misConfig = MisConfigUtil.getInstance();
	private static Properties prop = misConfig.getparamsByGroupName("email", true);;

	/**
	 * Parsed at class load; a missing or non-numeric link.Port makes class initialization fail.
	 */
	private static final int DEFAULT_SERVER_PORT = Integer.parseInt(prop.getProperty("link.Port"));

	private HttpServer httpd;
	private int httpPort;

	public HttpService() throws Exception {
		this.start();
	}

	@Override
	public int getHttpPort() {
		if (httpd == null) return 0;
		// httpPort 0 means the server was started on the default port.
		return (httpPort == 0 ? DEFAULT_SERVER_PORT : httpPort);
	}

	@Override
	public boolean getReady() {
		if (httpd == null) return false;
		else return true;
	}

	@Override
	public String getRootPath() {
		// archive.Root and subject.Prefix are joined with no separator.
		return prop.getProperty("archive.Root") + prop.getProperty("subject.Prefix");
	}

	@Override
	public synchronized boolean start() throws Exception {
		if (!this.getReady()){
			httpd = HttpServer.create(DEFAULT_SERVER_PORT);
			httpd.startup();
			return true;
		}
		else return false;
	}

	@Override
	public synchronized boolean start(int httpPort) throws Exception {
		if (!this.getReady()){
			this.httpPort = httpPort;
			httpd = HttpServer.create(httpPort);
			httpd.startup();
			return true;
		}
		else return false;
	}

	@Override
	public synchronized boolean stop() throws Exception {
		if (this.getReady()){
			try {
				httpd.shutDown();
			} catch(Exception e) {
				return true;
			} finally {
				// Reset in finally so the service reads as stopped even when shutDown throws,
				// letting start run again.
				httpPort = 0;
				httpd = null;
			}
			return true;
		}
		else return false;
	}

	public static void main(String... args) throws Exception {
		// The constructor has already started the server, so this start returns false.
		new HttpService().start();
	}
}
