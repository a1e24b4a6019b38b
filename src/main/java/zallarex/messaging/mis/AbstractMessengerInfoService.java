package zallarex.messaging.mis;

import zallarex.messaging.GFIMessengerException;

import java.util.Properties;

/**
 * A messenger info service: resolves a key (without its "<protocol>://" prefix) to properties.
 */
public abstract class AbstractMessengerInfoService
{
	/**
	 * Callers enter here; subclasses supply the lookup in doGetMessengerInfo.
	 */
	public Properties getMessengerInfo(String sKey) throws GFIMessengerException
	{
		return doGetMessengerInfo(sKey);
	}

	protected abstract Properties doGetMessengerInfo(String sKey) throws GFIMessengerException;

	/**
	 * The protocol (key scheme) this service serves.
	 */
	public abstract String getProtocol();
}
