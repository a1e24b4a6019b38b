/*
 * Exposes an HTTP service's port, readiness and root path, plus start, start-on-port and stop
 * operations that return booleans.
 */
package zallarex.mgmt.jmx.daemon.services.http;

/**
 * Management interface of the HTTP service.
 */
public interface HttpServiceMBean {
	public int getHttpPort();

	public boolean getReady();

	public String getRootPath();

	public boolean start() throws Exception;

	public boolean start(int httpPort) throws Exception;

	public boolean stop() throws Exception;
}
