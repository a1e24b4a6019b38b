/*
 * A process-wide singleton that keeps one AbstractMessengerInfoService per protocol. It routes
 * each lookup to the service named by the text before "://" and passes on only the rest of the
 * key.
 */
package zallarex.messaging.mis;

import zallarex.messaging.GFIMessengerException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a "<protocol>://..." key to the registered service of that protocol.
 */
public class GFIMessengerInfoService
{
	private static final String PROTOCOL_SEPARATOR = "://";
	private static final GFIMessengerInfoService inst = new GFIMessengerInfoService();

	private final Map<String, AbstractMessengerInfoService> services = new ConcurrentHashMap<String, AbstractMessengerInfoService>();

	private GFIMessengerInfoService(){}

	public static GFIMessengerInfoService getInstance()
	{
		return inst;
	}

	public void register(AbstractMessengerInfoService service)
	{
		// Registering a second service with the same protocol replaces the first.
		services.put(service.getProtocol(), service);
	}

	public Properties getMessengerInfo(String sKey) throws GFIMessengerException
	{
		int idx = sKey.indexOf(PROTOCOL_SEPARATOR);
		AbstractMessengerInfoService service = idx < 0 ? null : services.get(sKey.substring(0, idx));
		if (service == null)
		{
			throw new GFIMessengerException("No messenger info service for the protocol of [" + sKey + "]");
		}
		return service.getMessengerInfo(sKey.substring(idx + PROTOCOL_SEPARATOR.length()));
	}
}
