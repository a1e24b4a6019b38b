/*
 * Carries a request to read several attributes of an MBean as a notification. The sending side
 * builds it with a client id and attribute names, toOpenData packs both into a CompositeData under
 * the keys clientId and attrs, and fromOpenData reads those same keys back into the fields. The
 * static TYPE fixes these item names and their open types, so both directions must keep using the
 * keys listed there.
 */
package org.galtevio.jmxremote.common;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * invoke MBeanServer .getAttributes(ObjectName name, String[] attrs)
 * 
 */
public class GetAttributesNotification extends JMXRemoteNotification implements IGetAttributesNotification {
	private static final long serialVersionUID = 1L;

	/**
	 * Built once at class load; a failure here surfaces as an ExceptionInInitializerError when the
	 * class is first used.
	 */
	private static CompositeType TYPE = null;
	
	static {
		try {
			TYPE = new CompositeType(
				"org.galtevio.jmxremote.notification.DO_OPER_TYPE",
				"org.galtevio.jmxremote.notification.DO_OPER_TYPE", 
				new String[] {"clientId", "attrs"},
				new String[] {"client id", "attribute names"},
				new OpenType<?>[] {SimpleType.STRING, new ArrayType<String>(1, SimpleType.STRING)});
		} catch (OpenDataException e) {
			throw new RuntimeException("Can not create CompositeType for GetAttributesNotification", e);
		}
	}
	
	private String[] attrs;
	
	/**
	 * Leaves attrs null until fromOpenData fills it from received data.
	 */
	public GetAttributesNotification(ObjectName source) {
		super("org.galtevio.jmxremote.notification.GET_ATTRS_TYPE", source);
	}
	
	public GetAttributesNotification(String[] attrs, ObjectName source, String clientId) {
		super("org.galtevio.jmxremote.notification.GET_ATTRS_TYPE", source, clientId);
		this.attrs = attrs;
	}

	@Override
	public String[] getAttrs() {
		return attrs;
	}
	
	@Override
	public CompositeData toOpenData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("clientId", clientId);
		map.put("attrs", attrs);
		
		CompositeData openData = null;
		try {
			// CompositeDataSupport rejects the map if its keys differ from TYPE's item names or a
			// value does not match its open type, so attrs must be a String array.
			openData = new CompositeDataSupport(TYPE, map);
		} catch (OpenDataException e) {
			throw new RuntimeException("Error when create CompositeData for GetAttributesNotification", e);
		}
		return openData;
	}

	@Override
	protected void fromOpenData(CompositeData openData) {
		clientId = (String)openData.get("clientId");
		attrs = (String[])openData.get("attrs");
	}

}
