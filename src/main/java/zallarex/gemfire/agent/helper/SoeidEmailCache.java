/*
 * Lazily created singleton that maps an id to an email address, looking up each id missing from a
 * concurrent map through a LAMLClientUtil connected once in the constructor. Only non-empty
 * results are cached, so a failed or empty lookup is repeated on the next call for that id.
 */
package zallarex.gemfire.agent.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SoeidEmailCache {

    private Map<String, String> soeidEmail = new ConcurrentHashMap<String, String>();
    private LAMLClientUtil lamlClient = new LAMLClientUtil("http://laml.example:81");
    private static final Logger log = Logger.getLogger(SoeidEmailCache.class);
    private static SoeidEmailCache instance;

    /**
     * A failed connect is only logged, so the instance is still created and later lookups go
     * through the catch in getEmail.
     */
    private SoeidEmailCache() {
        try {
            lamlClient.connect("<app-user>", "<password>", "app");
        } catch (Exception ex) {
            log.warn("", ex);
        }
    }

    public static synchronized SoeidEmailCache getInstance() {
        if (instance == null) {
            instance = new SoeidEmailCache();
        }
        return instance;
    }

    public String getEmail(String soeId) {
        String email = soeidEmail.get(soeId);
        if (email == null) {
            try {
                email = lamlClient.getUserEmail(soeId);
            } catch (Exception ex) {
                log.warn("LAML get user email failed " + soeId, ex);
            }

            // A null or empty result is returned to the caller as is, but not stored.
            if (email != null && email.length() > 0) {
                log.info(soeId + " email: " + email);
                soeidEmail.put(soeId, email);
            } else {
                log.warn("can't get email for " + soeId);
            }
        }
        return email;
    }
}
