/*
 * Stand-in for the client of the configuration server (ConfigSource), which is not here. The
 * connection file (a java.util.Properties XML file read from the class path) names in "folder" a
 * local folder that plays the server: see zallarex.config.GFIConfiguration.
 */
package zallarex.messaging.utils;

import zallarex.config.GFIConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GFIConfigurationUtil {

	static final String DEFAULT_CONNECTION_FILE = "gfi-configuration.xml";

	/**
	 * Returns null when the connection file (xmlName, else the default) is not on the class path.
	 */
	public static GFIConfiguration createConfigServiceConnection(String xmlName) throws IOException {
		InputStream in = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(xmlName == null ? DEFAULT_CONNECTION_FILE : xmlName);
		if (in == null) {
			return null;
		}
		Properties prop = new Properties();
		try {
			prop.loadFromXML(in);
		} finally {
			in.close();
		}
		return new GFIConfiguration(new File(prop.getProperty("folder")));
	}
}
