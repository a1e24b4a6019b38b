/*
 * Defines a source that opens a key store location as a stream. Its nested factory picks the
 * implementation from the file.resource system property and caches the choice. The nested default
 * implementation resolves the location to a URL through GFIMessengerInfoService and opens it.
 */
package zallarex.gemfire.security.cfg;

import zallarex.messaging.GFIMessengerException;
import zallarex.messaging.mis.GFIMessengerInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public interface KeyStoreResource {
    final static Logger logger = Logger.getLogger(KeyStoreResource.class);

    public InputStream getResourceAsStream(String url) throws Exception;


    static class ResourceFactory {
        /**
         * Cached after the first getResource call that finds it null, and reused by every later
         * call.
         */
        private static KeyStoreResource resource;

        static KeyStoreResource getResource() {
            if (null == resource) {
                // The default value is ConfigurationServiceFileSource's class name, so an unset
                // property still loads the default by reflection. A named class that fails to
                // load, cast or instantiate also falls back to the default.
                String resource_class = System.getProperty("file.resource", ConfigurationServiceFileSource.class.getName());
                try {
                    resource = (KeyStoreResource) Class.forName(resource_class).newInstance();
                } catch (Exception e) {
                    logger.warn("using default file resource configuration service...");
                    resource = new ConfigurationServiceFileSource();
                }
            }
            return resource;
        }
    }

    /**
     * default impl
     */
    static class ConfigurationServiceFileSource implements KeyStoreResource {
        public InputStream getResourceAsStream(String url) throws GFIMessengerException, IOException {
            Properties prop = GFIMessengerInfoService.getInstance()
                    .getMessengerInfo(url);

            URL xmlFileURL = (URL) prop.get("url");

            // If the lookup has no "url" entry, xmlFileURL is null and this call throws
            // NullPointerException. getClientKeyStoreFile catches that as a general Exception.
            return xmlFileURL.openStream();
        }
    }
}
