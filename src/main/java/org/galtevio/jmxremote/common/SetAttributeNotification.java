/*
 * Carries a request to set one MBean attribute as a notification, with the attribute name and
 * value travelling alongside the client id inside a CompositeData. Because the value may be any
 * object, toOpenData turns it into bytes with JMXRemoteUtil.serialize, and fromOpenData turns
 * those bytes back with JMXRemoteUtil.deserialize, so the two calls must stay paired. The static
 * TYPE fixes the keys clientId, attr and value that both directions use.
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

public class SetAttributeNotification extends JMXRemoteNotification implements ISetAttributeNotification {
	private static final long serialVersionUID = 1L;

	private static CompositeType TYPE = null;
	
	static {
		try {
			// The value item is declared as a primitive byte array type (ArrayType with the
			// primitive flag set to true), so the map must hold a byte[] rather than a Byte[].
			TYPE = new CompositeType(
				"org.galtevio.jmxremote.notification.DO_OPER_TYPE",
				"org.galtevio.jmxremote.notification.DO_OPER_TYPE", 
				new String[] {"clientId", "attr", "value"},
				new String[] {"client id", "attribute name", "attribute value"},
				new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING, new ArrayType<Byte>(SimpleType.BYTE, true)});
		} catch (OpenDataException e) {
			throw new RuntimeException("Can not create CompositeType for SetAttributeNotification", e);
		}
	}
	
	private String attr;
	
	private Object value;
	
	/**
	 * Leaves attr and value null until fromOpenData fills them.
	 */
	public SetAttributeNotification(ObjectName source) {
		super("org.galtevio.jmxremote.notification.SET_ATTR_TYPE", source);
	}
	
	public SetAttributeNotification(String attr, Object value, ObjectName source, String clientId) {
		super("org.galtevio.jmxremote.notification.SET_ATTR_TYPE", source, clientId);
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
		map.put("value", JMXRemoteUtil.serialize(value));
		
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
		// The cast to byte[] matches the primitive array type declared in TYPE.
		value = JMXRemoteUtil.deserialize((byte[])openData.get("value"));
	}

}
