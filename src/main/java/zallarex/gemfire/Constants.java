/*
 * Gathers facts about the running process once, in a static initializer, into public static
 * fields: the local IP address, the user name, the process id, an environment tag and the host's
 * DNS name. The user name is tried from a property or environment variable first; on non-Windows
 * systems it then falls back to running whoami and then id, where failures are logged and leave it
 * null. A failed IP lookup aborts class loading.
 */
package zallarex.gemfire;

import zallarex.gemfire.agent.helper.CommonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import sun.net.spi.nameservice.dns.DNSNameService;

public class Constants {

	public static Logger logger = Logger.getLogger(Constants.class);

	public static String HOST = null;

	public static String HOSTFQDN = null;

	public static String UID = null;

	public static String PID = null;

	public static String ENV = null;

	public static String SHUTDOWN_HOOKER = "ShutdownHook";

	static {
		try {
			HOST = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
			// Throwing from a static initializer makes Constants fail to load, so every later use
			// of the class fails as well.
			throw new RuntimeException(
					"The IP address of this machine could not be determined!",
					ex);
		}

		String os = System.getProperty("os.name");

		// On Windows the UID environment variable wins over user.name; elsewhere the order is
		// user.name, USER, whoami, id.
		if (os != null && os.contains("Windows")) {
			UID = System.getenv("UID");
			if (UID == null) {
				UID = System.getProperty("user.name");
			}
		} else {
			UID = System.getProperty("user.name");
			if (UID == null) {
				UID = System.getenv("USER");
			}
			if (UID == null) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new StringReader(
							CommonHelper.executeCommand("/usr/bin/whoami", true)));
					UID = br.readLine();
				} catch (Exception ex) {
					logger.warn("exception when running /usr/bin/whoami", ex);
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException ex) {
						}
					}
				}
			}
			if (UID == null) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new StringReader(
							CommonHelper.executeCommand("/usr/bin/id", true)));
					UID = br.readLine();
					if (UID != null) {
						// Keeps the first space-separated token, so "uid=NNN(name) gid=..."
						// becomes "uid=NNN(name)".
						UID = UID.split(" ")[0];
					}

					// take the user name out of "uid=NNN(name)"
					if (UID != null) {
						UID = UID.substring(UID.indexOf("(") + 1,
								UID.length() - 1);
					}

				} catch (Exception ex) {
					logger.warn("exception when running /usr/bin/id", ex);
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		}

		// get PID
		PID = getPid();

		// get ENV
		ENV = getEnv();

		// get hostname with fqdn
		HOSTFQDN = getHostNameFQDN();
	}

	private static String getHostNameFQDN() {
		String hostNameFQDN = null;
		try {
			DNSNameService service = new DNSNameService();
			// Reverse DNS lookup of the local address; any failure is swallowed and HOSTFQDN stays
			// null.
			hostNameFQDN = service.getHostByAddr(InetAddress.getLocalHost()
					.getAddress());
		} catch (Exception ex) {

		}
		return hostNameFQDN;

	}

	private static String getPid() {
		RuntimeMXBean mBean = ManagementFactory.getRuntimeMXBean();
		String name = "unknown";
		if (mBean != null) {
			// Takes the text before the first "@" of the runtime name, which on common JVMs is the
			// process id.
			name = mBean.getName().split("@")[0];
		}
		return name;
	}

	public static void main(String[] args) {
		System.out.println("HOST:" + HOST);
		System.out.println("HOSTFQDN:" + HOSTFQDN);
		System.out.println("UID:" + UID);
		System.out.println("PID:" + PID);
	}

	// get ENV
	private static String getEnv() {
		String env = System.getProperty("ENV");
		if ((env == null) || (env.length() <= 0)) {
			env = System.getProperty("env");
			if ((env == null) || (env.length() <= 0)) {
				// Used when both ENV and env are unset or empty.
				env = "INTG";
			}
		}
		return env;
	}
}
