/*
 * Loads the client and server key store files as byte arrays. Their locations are read from the
 * security properties of the running cache's distributed system, and each location falls back to a
 * fixed default when unset. The client path opens its location through the pluggable
 * KeyStoreResource. The server path resolves its location to a URL through
 * GFIMessengerInfoService. Both read the whole stream with loadContent. The static block calls
 * GemfireConfigFileUtil.getInstance when the class is initialized, before any method here runs.
 */
package zallarex.gemfire.security.cfg;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.security.AuthenticationFailedException;

import zallarex.messaging.GFIMessengerException;
import zallarex.messaging.gemfire.util.GemfireConfigFileUtil;
import zallarex.messaging.gemfire.util.GemfireResourceRepo;
import zallarex.messaging.mis.GFIMessengerInfoService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CFGServiceOperator {
    private final static Logger logger = Logger.getLogger(CFGServiceOperator.class);

    static {
        GemfireConfigFileUtil.getInstance();
    }

    public static byte[] getClientKeyStoreFile() {

        String keyStoreLocation = getValueFromGemfireProperty("security-keystore");
        // Records whether the location came from configuration, so the failure message can say
        // that the configured path could not be loaded.
        boolean hasSet = true;

        if (keyStoreLocation == null) {
            hasSet = false;
            keyStoreLocation = "stream://ConfigSource://GEMFIRE_SECURITY_SPACE/gemfire.keystore";

            logger.debug("use default key store location: " + keyStoreLocation);
        }

        java.io.InputStream stream = null;

        try {
            // The finally block closes the stream, and an IOException during close is ignored so
            // that it cannot replace the returned bytes or the original error.
            stream = KeyStoreResource.ResourceFactory.getResource().getResourceAsStream(keyStoreLocation);

            byte[] keyStoreContent = loadContent(stream);

            logger.debug("key store conent is ready.");

            return keyStoreContent;
        } catch (Exception e) {
            // Both branches wrap the cause in AuthenticationFailedException and differ only in the
            // message. One names the property when it was set; the other names the default
            // location.
            if (hasSet) {
                throw new AuthenticationFailedException("key-store file path property [security-keystore"
                        + "] is set, but cannot load content by reason: " + e.getMessage(), e);
            }
            throw new AuthenticationFailedException("Cannot load key store file from " + keyStoreLocation + " :" + e.getMessage(), e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] loadContent(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Each read fills at most 8192 bytes, and the loop ends when read returns -1. For example,
        // a 20000-byte file can arrive as 8192, 8192 and 3616 bytes.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = stream.read(buffer)) >= 0) {
            output.write(buffer, 0, len);
        }

        return output.toByteArray();
    }

    /**
     * Unlike the client method, this one rethrows any failure as a plain checked Exception whose
     * message includes the location.
     */
    public static byte[] getServerKeyStoreFile() throws Exception {
        String keyStoreLocation = getValueFromGemfireProperty("security-server-keystorepath");
        if (keyStoreLocation == null) {
            keyStoreLocation = "stream://file://gemfire-security.keystore";
            logger.debug("use default key store location: " + keyStoreLocation);
        }

        try {
            logger.debug("Prepare loading server key store file from: " + keyStoreLocation);

            return loadDataFromURL(keyStoreLocation);
        } catch (Exception e) {
            throw new Exception("Cannot get server key store from " + keyStoreLocation + " :" + e.getMessage(), e);
        }

    }

    private static byte[] loadDataFromURL(String locationKey)
            throws IOException, GFIMessengerException {
        // The location string is used as the lookup key. The returned properties must hold a URL
        // under "url", otherwise GFIMessengerException is thrown.
        Properties prop = GFIMessengerInfoService.getInstance()
                .getMessengerInfo(locationKey);
        URL url = (URL) prop.get("url");
        if (url == null) {
            throw new GFIMessengerException("Cannot get data from "
                    + locationKey);
        }
        InputStream in = url.openStream();
        try {
            return loadContent(in);
        } finally {
            // Closing in finally releases the stream even when reading fails. An error from close
            // propagates to the caller.
            in.close();
        }
    }

    private static String getValueFromGemfireProperty(String key) {
        // Needs a cache to be available from GemfireResourceRepo. Properties.getProperty returns
        // null for an absent key, and that null triggers the default locations.
        Cache cacheServer = GemfireResourceRepo.getCache();
        return cacheServer.getDistributedSystem().getSecurityProperties().getProperty(key);
    }
}
