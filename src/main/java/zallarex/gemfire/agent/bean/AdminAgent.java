package zallarex.gemfire.agent.bean;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.server.CacheServer;
import com.gemstone.gemfire.distributed.DistributedSystem;
import com.gemstone.gemfire.internal.logging.InternalLogWriter;

import zallarex.gemfire.Constants;
import zallarex.gemfire.agent.helper.AgentProcessEventListener;
import zallarex.gemfire.agent.helper.ObjectNameFactory;
import zallarex.messaging.gemfire.util.GemfireResourceRepo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An AdminAgent class will be served as an implementation of AdminAgentMBean
 * interface.
 */
public class AdminAgent extends AgentProcessEventListener implements
		MBeanRegistration, AdminAgentMBean {

	private static final Logger _log = Logger.getLogger(AdminAgent.class);

	private MBeanServer _server;

	// Used to look up GF log level in int from a string.
	private static Map<String, Integer> gfLogLvS = new HashMap<String, Integer>();

	// GF log is int type. map them for display.
	private static Map<Integer, String> gfLogLvI = new HashMap<Integer, String>();

	// to record all level of log4j.
	private static Set<String> log4jLevels = new HashSet<String>();

	static {
		/*
		 * Our GF Level Mapping {"finest", "300"}, {"finer", "400"}, {"fine",
		 * "500"}, {"config", "700"}, {"info", "800"}, {"warning", "900"},
		 * {"error", "950"}, {"severe", "1000"}
		 */
		gfLogLvS.put("FINEST", InternalLogWriter.FINEST_LEVEL);
		gfLogLvS.put("FINER", InternalLogWriter.FINER_LEVEL);
		gfLogLvS.put("FINE", InternalLogWriter.FINE_LEVEL);
		gfLogLvS.put("CONFIG", InternalLogWriter.CONFIG_LEVEL);
		gfLogLvS.put("INFO", InternalLogWriter.INFO_LEVEL);
		gfLogLvS.put("WARNING", InternalLogWriter.WARNING_LEVEL);
		gfLogLvS.put("ERROR", InternalLogWriter.ERROR_LEVEL);
		gfLogLvS.put("SEVERE", InternalLogWriter.SEVERE_LEVEL);

		gfLogLvI.put(InternalLogWriter.FINEST_LEVEL, "FINEST");
		gfLogLvI.put(InternalLogWriter.FINER_LEVEL, "FINER");
		gfLogLvI.put(InternalLogWriter.FINE_LEVEL, "FINE");
		gfLogLvI.put(InternalLogWriter.CONFIG_LEVEL, "CONFIG");
		gfLogLvI.put(InternalLogWriter.INFO_LEVEL, "INFO");
		gfLogLvI.put(InternalLogWriter.WARNING_LEVEL, "WARNING");
		gfLogLvI.put(InternalLogWriter.ERROR_LEVEL, "ERROR");
		gfLogLvI.put(InternalLogWriter.SEVERE_LEVEL, "SEVERE");

		log4jLevels.add("ALL");
		log4jLevels.add("FATAL");
		log4jLevels.add("ERROR");
		log4jLevels.add("WARN");
		log4jLevels.add("INFO");
		log4jLevels.add("DEBUG");
		log4jLevels.add("OFF");
		/* NONE resets the logger's own level. */
		log4jLevels.add("NONE");
	}

	/*
	 * ROLE: Operator
	 * 
	 * Get the system related properties on the admin target server.
	 * 
	 * @see zallarex.gemfire.agent.bean.AdminAgentMBean#getGemfireProperties()
	 */
	@Override
	public Properties getGemfireProperties() {
		Properties prop = new Properties();
		prop.putAll(GemfireResourceRepo.getCache().getDistributedSystem()
				.getProperties());
		return prop;
	}

	/*
	 * ROLE: Operator
	 * 
	 * Get the log4j log level on the admin target server. If the loggerName
	 * is null, empty, 'rootCategory' or 'rootLogger', we get the root logger.
	 * Otherwise, we get the specified logger via log4j facilities.
	 * 
	 * @see
	 * zallarex.gemfire.agent.bean.AdminAgentMBean#getLog4jLogLevel(java.lang.String)
	 */
	@Override
	public String getLog4jLogLevel(String loggerName) {
		if (loggerName == null || loggerName.length() == 0
				|| "rootCategory".equalsIgnoreCase(loggerName)
				|| "rootLogger".equalsIgnoreCase(loggerName)) {
			// The effective level is reported, so a logger without its own level shows its
			// parent's level.
			return String.valueOf(Logger.getRootLogger().getEffectiveLevel());
		} else {
			return String.valueOf(Logger.getLogger(loggerName)
					.getEffectiveLevel());
		}
	}

	@Override
	public String getGemfireLogLevel() {
		// An unmapped level yields null.
		InternalLogWriter pureLogger = (InternalLogWriter) GemfireResourceRepo
				.getCache().getLogger();
		return gfLogLvI.get(pureLogger.getLogWriterLevel());
	}

	/*
	 * ROLE: Admin
	 * 
	 * @see zallarex.gemfire.agent.bean.AdminAgentMBean#setGemfireLogLevel(java.lang.String)
	 */
	@Override
	public void setGemfireLogLevel(String level) {
		InternalLogWriter logger = (InternalLogWriter) GemfireResourceRepo.getCache()
				.getLogger();
		// Matching ignores case; an unknown name is silently ignored, and a null level throws
		// NullPointerException.
		if (gfLogLvS.containsKey(level.toUpperCase())) {
			logger.setLogWriterLevel(gfLogLvS.get(level.toUpperCase()));
		}
	}

	/*
	 * ROLE: Admin
	 * 
	 * @see
	 * zallarex.gemfire.agent.bean.AdminAgentMBean#setLog4jLogLevel(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void setLog4jLogLevel(String loggerName, String level)
			throws Exception {

		Logger logger = null;
		if (loggerName == null
				|| loggerName.length() == 0
				|| "rootCategory".equalsIgnoreCase(loggerName)
				|| "rootLogger".equalsIgnoreCase(loggerName)) {
			logger = Logger.getRootLogger();
		} else {
			logger = Logger.getLogger(loggerName);
		}

		// Unrecognised levels are ignored rather than letting Level.toLevel fall back to its
		// default of DEBUG.
		if (log4jLevels.contains(level.toUpperCase())) {
			if ("NONE".equals(level.toUpperCase()))
				logger.setLevel(null);
			else
				logger.setLevel(Level.toLevel(level.toUpperCase()));
		}
	}

	/**
	 * ROLE: Operator
	 * 
	 * return the heap usage of the target server.
	 */
	@Override
	public String getHeapMemoryUsage() {
		MemoryUsage mUsage = ManagementFactory.getMemoryMXBean()
				.getHeapMemoryUsage();
		// Integer percentage of max, for example 850 of 1000 MB gives "85%"; when max is undefined
		// (-1) it is a percentage of the committed amount.
		long max = mUsage.getMax() < 0 ? mUsage.getCommitted() : mUsage.getMax();
		return (int) ((100 * mUsage.getUsed()) / max) + "%";
	}

	/**
	 * ROLE: Operator
	 * 
	 * return the non-heap usage of the target server.
	 */
	@Override
	public String getNonHeapMemoryUsage() {
		MemoryUsage mUsage = ManagementFactory.getMemoryMXBean()
				.getNonHeapMemoryUsage();
		// The non-heap max is usually undefined (-1); then the committed amount is used.
		long max = mUsage.getMax() < 0 ? mUsage.getCommitted() : mUsage.getMax();
		return (int) ((100 * mUsage.getUsed()) / max) + "%";
	}

	/**
	 * ROLE: Admin
	 * 
	 * shutdown the server.
	 * 
	 * Basically we'll perform the following action: 1). wait 5 seconds and
	 * run the shutdown hooker class named by the system property, if any.
	 * 
	 * 2). mark the server as shutting down.
	 * 
	 * 3). close gemfire cache and disconnect from gemfire distributed system.
	 * 
	 * 4). System.exit().
	 */
	@Override
	public void shutdownServer() {
		// The call never returns normally: it ends in System.exit(0).
		_log.warn(">>> Shutdown CacheServer...");
		String ip = "Unknown";
		try {
			// Only inside an RMI call is a client host known; otherwise "Unknown" is logged.
			ip = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			// ignore
		}
		_log.warn(">>> Requested by: " + ip);
		try {
			// wait for 5 seconds before running the shutdown hooker.
			Thread.sleep(5 * 1000L);

			String hookerClazz = System
					.getProperty(Constants.SHUTDOWN_HOOKER);
			if (hookerClazz != null && hookerClazz.trim().length() != 0) {
				try {
					// The hook class needs a public no-argument constructor and must implement
					// Runnable; its failures are logged and do not stop shutdown.
					Runnable hooker = (Runnable) Class.forName(
							hookerClazz.trim()).newInstance();
					hooker.run();
				} catch (Exception ex) {
					_log.error("Init shut down hooker failed.", ex);
				}
			}

		} catch (InterruptedException ex) {
		}

		/** 0. MUST set server shutting down. **/
		GemfireResourceRepo.getRepository().setServerShuttingDown(true);

		/** 1. Close gemfire cache and distributed system. **/
		Cache cache = GemfireResourceRepo.getCache();
		// The system is taken before close so it can still be disconnected afterwards.
		DistributedSystem ds = cache.getDistributedSystem();
		_log.warn(">>> Closing Cache");
		cache.close();
		_log.warn(">>> Disconnecting");
		ds.disconnect();
		_log.warn(">>> Exit");
		System.exit(0);
	}

	/**
	 * register all regions.
	 * 
	 * @throws Exception
	 */
	public ObjectInstance[] registerAllRegions() throws Exception {
		Set<String> regionSet = GemfireResourceRepo.getRepository()
				.getRegionNames();
		// Array size is fixed from the set, so the set must not change during the loop; any failed
		// registration aborts the rest.
		ObjectInstance[] objectIns = new ObjectInstance[regionSet.size()];

		int index = 0;
		for (String path : regionSet) {
			objectIns[index++] = registerRegion(path);
		}

		return objectIns;
	}

	/**
	 * register a region MBean.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public ObjectInstance registerRegion(String path) throws Exception {
		// Needs _server, which is only set in preRegister; calling this before registration fails.
		Region region = GemfireResourceRepo.getCache().getRegion(path);
		if (region == null) {
			throw new Exception("No such region: " + path);
		}

		RegionAgent regionAgent = new RegionAgent(region);
		return _server.registerMBean(regionAgent,
				ObjectNameFactory.resolveFromInstance(regionAgent));
	}

	@Override
	public List<String> listRegionSize() throws Exception {
		List<String> list = new ArrayList<String>();

		Cache cache = GemfireResourceRepo.getCache();
		Set<String> set = GemfireResourceRepo.getRepository().getRegionNames();
		for (String path : set) {
			Region region = cache.getRegion(path);
			list.add(region.getFullPath() + " - Size = " + region.size());
		}

		return list;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void postDeregister() {
	}

	/**
	 * {@inheritDoc}
	 **/
	// If we could goto here, it means registration is done.
	@Override
	public void postRegister(Boolean registrationDone) {
		// Region MBeans are registered once, after this bean is registered; regions created later
		// are not picked up here.
		try {
			registerAllRegions();
		} catch (Exception ex) {
			_log.error("Initial all regions failed.", ex);
		}
	}

	@Override
	public void preDeregister() throws Exception {
	}

	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		_server = server;
		return name;
	}

	@Override
	public double getMemoryThreshold() {
		// Read from the system property on each call, default 0.95; a non-numeric value throws
		// NumberFormatException.
		return System.getProperty("command.memory.threshold") != null ? Double
				.parseDouble(System.getProperty("command.memory.threshold"))
				: 0.95;
	}

	@Override
	public void setMemoryThreshold(double num) {
	}

	@Override
	public List<String> getBridgePort() {
		// One port entry per cache server, as text; the list is empty when none is running.
		Cache cache = GemfireResourceRepo.getCache();
		List<CacheServer> servers = cache.getCacheServers();
		List<String> ports = new ArrayList<String>();
		for (CacheServer server : servers) {
			ports.add(String.valueOf(server.getPort()));
		}
		return ports;
	}

}
