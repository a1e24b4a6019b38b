/*
 * Starts the JMX servers for the daemon roles this host plays, either in this JVM or by launching
 * a child JVM and watching its first seconds of output. main and launchDaemonService each build
 * one RMIDaemonServer per role: globalDaemon and locationDaemon only when the configured host
 * lists contain this host's FQDN, and machineDaemon always, all on the same port. Each constructor
 * creates a JMX server, forwards registry ready and down events to a DaemonJMXListener, and
 * registers MBeans. The static CmdVars map, filled once at class load, supplies the values for
 * placeholders in launch command templates.
 */
package zallarex.mgmt.jmx.daemon;

import zallarex.gemfire.Constants;
import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.gemfire.agent.helper.ProcessNotificationAgent;
import zallarex.gemfire.config.misc.MisConfigUtil;
import zallarex.mgmt.jmx.rmi.ExternalJMXRegistryService;
import zallarex.mgmt.jmx.rmi.JMXRegistryService;
import zallarex.mgmt.jmx.rmi.LocalJMXRegistryService;
import zallarex.mgmt.jmx.rmi.RegistryStatusListener;
import zallarex.mgmt.jmx.server.JMXServer;
import zallarex.mgmt.jmx.server.JMXServerFactory;
import zallarex.mgmt.jmx.server.RebindableConnectorServer;
import zallarex.mgmt.jmx.util.AuditAppender;
import zallarex.mgmt.jmx.util.AuditAppenderFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RMIDaemonServer implements Closeable {
	private static Logger logger = Logger.getLogger(RMIDaemonServer.class);
	private RegistryStatusListener listener;
	private JMXServer jmxServer;
	/**
	 * Port used by main when no argument is given.
	 */
	final static int DefaultPort = JMXServerFactory.getPlatformServerPort();
	/**
	 * Keys are ${...} placeholders: ${JAVA} is this JVM's java binary, ${CLASSPATH} and
	 * ${MAINCLASS} relaunch this class, and each environment variable and system property is
	 * reachable as ${env.NAME} or ${sys.name}.
	 */
	private static Map<String, String> CmdVars = new HashMap<String, String>();
	static {
		CmdVars.put("${JAVA}",
				new File(new File(System.getProperty("java.home"), "bin"),
						"java").getAbsolutePath());
		CmdVars.put("${CLASSPATH}", System.getProperty("java.class.path"));
		CmdVars.put("${MAINCLASS}", RMIDaemonServer.class.getName());
		addVars(CmdVars, "env.", System.getenv());
		addVars(CmdVars, "sys.", System.getProperties());
	}

	/**
	 * Each key becomes "${" + prefix + key + "}", so env var HOME with prefix "env." is stored as
	 * ${env.HOME}; values go through String.valueOf, so a null value is stored as "null".
	 */
	private static void addVars(Map<String, String> cmdVar, String prefix,
			Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			cmdVar.put("${" + prefix + entry.getKey() + "}",
					String.valueOf(entry.getValue()));
		}
	}

	/**
	 * With platformServer the factory is first given the domain and registry and then builds its
	 * platform server; otherwise a separate server is made for the domain.
	 */
	private RMIDaemonServer(
			final String domain,
			final int port,
			final DaemonJMXListener listener,
			JMXRegistryService registryService,
			final boolean platformServer
			) throws Exception {
		logger.info("start daemon server/service");
		if (platformServer) {
			JMXServerFactory.setPlatformServerDomain(domain);
			JMXServerFactory.setPlatformRegistryService(registryService);
			this.jmxServer = JMXServerFactory.createPlatformJMXServer();
		} else {
			this.jmxServer = JMXServerFactory.createJMXServer(domain, registryService);
		}
		// The callback reads the jmxServer field when registryReady fires, so the server must
		// already be assigned by then.
		registryService
				.addRegistryStatusListener(new RegistryStatusListener() {
					public void registryReady(String registryHost,
							int registryPort) throws Exception {
						listener.onConnect(jmxServer);
					}

					public void registryDown(boolean down) {
						listener.disconnected();
					}
				});
		logger.info("rmi jmx server started");
		logger.info("success started on port " + port);

		// Only the machineDaemon domain gets a DaemonJMXServer MBean, which is handed this
		// instance; every domain gets a ProcessNotificationAgent.
		if ("machineDaemon".equals(domain)) {
			jmxServer.registerMBean(new DaemonJMXServer(registryService, this),
					ObjectNameFactory.resolveFromClass(DaemonJMXServer.class));
			logger.info("registe " + ObjectNameFactory.resolveFromClass(DaemonJMXServer.class) + " successfully on machineDaemon..");
		}
		jmxServer.registerMBean(new ProcessNotificationAgent(),
				ObjectNameFactory
						.resolveFromClass(ProcessNotificationAgent.class));
		logger.info("registe "
				+ ObjectNameFactory
						.resolveFromClass(ProcessNotificationAgent.class)
				+ " successfully..");
	}

	/**
	 * Stops the connector through its MBean, then always exits the JVM with status 1, even
	 * when stopping fails. The listener field is never assigned here, so registryDown runs only if
	 * something else sets it.
	 */
	@Override
	public void close() throws IOException {
		try {
			ObjectName objectname = ObjectNameFactory.resolveFromClass(RebindableConnectorServer.class);
			if (!jmxServer.isRegistered(objectname)) {
				throw new RuntimeException(
						"JMXServerConnector has not been started");
			}
			// stop takes no arguments, hence the empty parameter and signature arrays.
			jmxServer.invoke(objectname, "stop", new Object[0], new String[0]);
		} catch (JMException e) {
			throw new RuntimeException("close JMXServerConnector fail");
		} finally {
			if (listener != null) listener.registryDown(true);
			logger.warn("Server is existing now...");
			System.exit(1);
		}
	}

	/**
	 * Waits for the child process to exit but gives up about 5 seconds after the call, logging
	 * whatever the child wrote. A helper thread reads stdout, and whichever side finishes first
	 * clears waiting[0] under its lock and interrupts the other, so at most one of them is
	 * interrupted.
	 */
	private static void launchDaemonServer0(Process process, int port) {
		final long timeout = System.currentTimeMillis() + 5000;
		final InputStream stdout = process.getInputStream();
		final Thread mainThread = Thread.currentThread();
		final StringBuffer output = new StringBuffer();
		// A one-element array gives both threads a shared mutable flag that also serves as the
		// lock.
		final boolean[] waiting = new boolean[] { true };
		// collects the child's output; interrupts the waiting thread once the timeout passes
		Thread quickCheckThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (System.currentTimeMillis() < timeout) {
						// Reads only when bytes are available, so read never blocks and the loop
						// keeps checking the deadline.
						if (stdout.available() == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								int len = stdout.available();
								if (len > 0) {
									byte[] buf = new byte[len];
									len = stdout.read(buf);
									for (int i = 0; i < len; i++) {
										// Each byte becomes one char, with no charset decoding.
										output.append((char) buf[i]);
									}
								}
								return;
							}
						} else {
							output.append((char) stdout.read());
						}
					}
				} catch (IOException ignored) {
				}
				// The deadline passed or reading failed; if the main thread is still in waitFor,
				// interrupt it.
				synchronized (waiting) {
					if (waiting[0]) {
						waiting[0] = false;
						mainThread.interrupt();
					}
				}
			}
		});
		quickCheckThread.start();

		try {
			int exitValue = process.waitFor();
			synchronized (waiting) {
				if (waiting[0]) { // didn't timeout
					waiting[0] = false;
					// Stops the reader and waits until it has drained and exited, so the output is
					// complete before it is logged.
					quickCheckThread.interrupt();
					while (quickCheckThread.isAlive()) {
						waiting.wait(100);
					}
				}
			}

			// Output is logged only for a non-zero exit; a zero exit within the time limit is
			// silent.
			if (exitValue != 0) {
				logger.info("daemon server output with exit code(" + exitValue
						+ ")==========\n" + output.toString());
				logger.info("-------------------------------");
			}
		} catch (InterruptedException e) {

			// Timeout path: the child keeps running and is not destroyed; only the early output is
			// logged.
			logger.info("daemon server output ==========\n" + output.toString());
			logger.info("-------------------------------");
		}

		// The streams are closed on both the exit path and the timeout path.
		closeResource(process.getErrorStream());
		closeResource(process.getOutputStream());
		closeResource(process.getInputStream());
	}
	
	/**
	 * In-process counterpart of main, but each role gets its own ExternalJMXRegistryService and no
	 * audit recorder is set up.
	 */
	static void launchDaemonService(int port) throws Exception{
		if (MisConfigUtil.getInstance().getGlobalDaemon().contains(Constants.HOSTFQDN)){
			@SuppressWarnings("unused")
			RMIDaemonServer globalDaemonJmx = new RMIDaemonServer(
					"globalDaemon", port,
					new DaemonServiceManager("globalDaemon"),
					new ExternalJMXRegistryService(port), false);
		}
		if (MisConfigUtil.getInstance().getLocationDaemon().contains(Constants.HOSTFQDN)){
			@SuppressWarnings("unused")
			RMIDaemonServer locationDaemonJmx = new RMIDaemonServer(
					"locationDaemon", port,
					new DaemonServiceManager("locationDaemon"),
					new ExternalJMXRegistryService(port), false);
		}
		@SuppressWarnings("unused")
		RMIDaemonServer machineDaemonServer = new RMIDaemonServer(
				"machineDaemon", port,
				new DaemonServiceManager("machineDaemon"),
				new ExternalJMXRegistryService(port), false);
	}

	/**
	 * Splits the template on whitespace, replaces every CmdVars key found in each token, then
	 * ${PORT}. Example: "${JAVA} -cp ${CLASSPATH} ${MAINCLASS} ${PORT}" with port 1099 gives [java
	 * path, -cp, class path, this class's name, 1099]. If no token equals the port, the port is
	 * appended as the last argument.
	 */
	static void launchDaemonServer(String launchCmd, int port) throws IOException {
		StringTokenizer st = new StringTokenizer(launchCmd);
		List<String> cmdArray = new ArrayList<String>();
		StringBuilder cmdStr = new StringBuilder();
		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			// Substitution happens after tokenizing, so a value containing spaces stays one
			// argument.
			for (String var : CmdVars.keySet()) {
				if (token.contains(var)) {
					token = token.replace(var, CmdVars.get(var));
				}
			}
			if (token.contains("${PORT}")) {
				token = token.replace("${PORT}", String.valueOf(port));
			}
			cmdArray.add(token);
			cmdStr.append(token).append(" ");
		}
		if (!cmdArray.contains(String.valueOf(port))) {
			cmdArray.add(String.valueOf(port));
		}
		// cmdStr is only used for the log line.
		cmdStr.append(port);
		logger.info("try to launch daemon server by cmd: " + cmdStr);
		ProcessBuilder builder = new ProcessBuilder(cmdArray);
		// stderr is merged into stdout so the single reader in launchDaemonServer0 sees both.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		launchDaemonServer0(process, port);
	}
	
	/**
	 * Same as the template ${JAVA} -classpath ${CLASSPATH} ${MAINCLASS} with the port as the last
	 * argument.
	 */
	static void launchDaemonServer(int port) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(new File(new File(
				System.getProperty("java.home"), "bin"), "java")
				.getAbsolutePath(), "-classpath",
				System.getProperty("java.class.path"), RMIDaemonServer.class
						.getName(), String.valueOf(port));
		builder.redirectErrorStream(true);
		Process process = builder.start();
		launchDaemonServer0(process, port);
	}

	private static void closeResource(Closeable stream) {
		try {
			stream.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * args[0], if given, is the JMX port. All roles share one LocalJMXRegistryService, and only
	 * machineDaemon is built as the platform server. Errors are logged and main returns.
	 */
	public static void main(final String[] args) throws Exception {
		Logger.getRootLogger().setLevel(Level.INFO);
		BasicConfigurator.configure();
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
			logger.info("use port: " + port + " as the daemon's JMX port");
		} else {
			port = DefaultPort;
			logger.info("do not give port, use default " + port);
		}
		try {
			LocalJMXRegistryService registryService = new LocalJMXRegistryService(
					port);
			if (MisConfigUtil.getInstance().getGlobalDaemon().contains(Constants.HOSTFQDN)){
				@SuppressWarnings("unused")
				RMIDaemonServer globalDaemonJmx = new RMIDaemonServer(
						"globalDaemon", port,
						new DaemonServiceManager("globalDaemon"),
						registryService, false);
				logger.info("global Daemon server started on URL " + registryService.getServiceURL("globalDaemon"));
			}
			if (MisConfigUtil.getInstance().getLocationDaemon().contains(Constants.HOSTFQDN)){
				@SuppressWarnings("unused")
				RMIDaemonServer locationDaemonJmx = new RMIDaemonServer(
						"locationDaemon", port,
						new DaemonServiceManager("locationDaemon"),
						registryService, false);
				logger.info("loaction Daemon server started on URL " + registryService.getServiceURL("locationDaemon"));
			}
			@SuppressWarnings("unused")
			RMIDaemonServer machineDaemonServer = new RMIDaemonServer(
					"machineDaemon", port,
					new DaemonServiceManager("machineDaemon"),
					registryService, true);
			logger.info("machine Daemon server started on URL " + registryService.getServiceURL("machineDaemon"));
			// Audit setup runs only after every server has started.
			RMIDaemonServer.initAuditRecorder();
		} catch (RemoteException e) {
			e.printStackTrace();
			logger.info("cannot create rmi registry: " + e);
			logger.debug(e);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("cannot start rmi daemon server", e);
			return;
		} finally {
			logger.info("exit daemon server main method");
			
		}
	}
	
	/**
	 * Gives the audit factory the location, host name and process name, then loads an appender
	 * class by name and creates it with its no-arg constructor; a missing class or failed cast is
	 * only logged as a warning.
	 */
	private static void initAuditRecorder() {
		try {

			AuditAppenderFactory auditFactory = AuditAppenderFactory.getInstance();

			auditFactory.setLocation(MisConfigUtil.getInstance().getLocation());
			auditFactory.setHostName(Constants.HOSTFQDN);
			auditFactory.setProcessName("Daemon");

			logger.info("loc=" + auditFactory.getLocation() + " hostName="
					+ auditFactory.getHostName());

			Class<?> clz = Class.forName("com.citi.dsp.platform.monitor.event.impl.audit.DBAuditAppender");
			Object instance = clz.newInstance();
			auditFactory.registerAuditAppender((AuditAppender) instance);

			
			logger.info("initAuditRecorder done!");

		} catch (Exception ex) {
			logger.warn("", ex);
		}
	}

}
