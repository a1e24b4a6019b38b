/*
 * Carries a request to set one MBean attribute like SetAttributeNotification, but sends the value
 * as a single string instead of a byte array. toOpenData encodes the value with
 * JMXRemoteUtil.serialize2Str, and fromOpenData decodes it with JMXRemoteUtil.deserializeFromStr,
 * both under the keys clientId, attr and value fixed by the static TYPE. It passes its own
 * notification type string to the superclass, which differs from the one used by the byte-array
 * form.
 */
package org.galtevio.jmxremote.common;

import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * 将属性值放在一个字符串中传递，而不直接将其作为ArrayType放在Composite中传递
 * 
 */
public class SetAttributeNotification_OLD extends JMXRemoteNotification implements ISetAttributeNotification {
	private static final long serialVersionUID = 1L;

	private static CompositeType TYPE = null;
	
	static {
		try {
			// All three items are plain STRING types, so the encoded value must be a String, or
			// CompositeDataSupport rejects the map.
			TYPE = new CompositeType(
				"org.galtevio.jmxremote.notification.DO_OPER_TYPE",
				"org.galtevio.jmxremote.notification.DO_OPER_TYPE", 
				new String[] {"clientId", "attr", "value"},
				new String[] {"client id", "attribute name", "attribute value"},
				new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});
		} catch (OpenDataException e) {
			throw new RuntimeException("Can not create CompositeType for SetAttributeNotification", e);
		}
	}
	
	private String attr;
	
	private Object value;
	
	/**
	 * Leaves attr and value null until fromOpenData fills them from received data.
	 */
	public SetAttributeNotification_OLD(ObjectName source) {
		super("org.galtevio.jmxremote.notification.SET_ATTR_OLD_TYPE", source);
	}
	
	public SetAttributeNotification_OLD(String attr, Object value, ObjectName source, String clientId) {
		super("org.galtevio.jmxremote.notification.SET_ATTR_OLD_TYPE", source, clientId);
		this.attr = attr;
		this.value = value;
	}

	@Override
	public String getAttr() {
		return attr;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public CompositeData toOpenData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("clientId", clientId);
		map.put("attr", attr);
		map.put("value", JMXRemoteUtil.serialize2Str(value));
		
		CompositeData openData = null;
		try {
			openData = new CompositeDataSupport(TYPE, map);
		} catch (OpenDataException e) {
			throw new RuntimeException("Error when create CompositeData for SetAttributeNotification", e);
		}
		return openData;
	}

	@Override
	protected void fromOpenData(CompositeData openData) {
		clientId = (String)openData.get("clientId");
		attr = (String)openData.get("attr");
		// Decoding reverses serialize2Str, so both sides must use the matching string codec.
		value = JMXRemoteUtil.deserializeFromStr((String)openData.get("value"));
	}

}
