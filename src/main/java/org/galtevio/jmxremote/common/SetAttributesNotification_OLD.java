/*
 * Notification that carries an AttributeList and a client id, and converts them to and from a
 * two-item CompositeData. Both items are strings, so the attribute list travels as the string from
 * JMXRemoteUtil.serialize2Str. fromOpenData reads that string back with the matching deserializer.
 */
package org.galtevio.jmxremote.common;

import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class SetAttributesNotification_OLD extends JMXRemoteNotification implements ISetAttributesNotification {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built once in the static block with both items typed SimpleType.STRING. A failure there
	 * aborts class initialization.
	 */
	private static CompositeType TYPE = null;
	
	static {
		try {
			TYPE = new CompositeType("org.galtevio.jmxremote.notification.DO_OPER_TYPE", "org.galtevio.jmxremote.notification.DO_OPER_TYPE",
					new String[] { "clientId", "attrs"},
					new String[] { "client id", "attribute list" },
					new OpenType[] { SimpleType.STRING, SimpleType.STRING });			
		} catch (OpenDataException e) {
			throw new RuntimeException("Can not create CompositeType for SetAttributesNotification", e);
		}
	}
		
	private AttributeList attrs;

	/**
	 * With this constructor, attrs stays null until fromOpenData sets it.
	 */
	public SetAttributesNotification_OLD(ObjectName source) {
		super("org.galtevio.jmxremote.notification.SET_ATTRS_OLD_TYPE", source);
	}

	public SetAttributesNotification_OLD(AttributeList attrs, ObjectName source, String clientId) {
		super("org.galtevio.jmxremote.notification.SET_ATTRS_OLD_TYPE", source, clientId);
		this.attrs = attrs;
	}

	public AttributeList getAttrs() {
		return attrs;
	}

	/**
	 * The map keys must match the item names in TYPE. A value that does not fit makes
	 * CompositeDataSupport throw, and that is rethrown unchecked.
	 */
	public CompositeData toOpenData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("clientId", clientId);
		map.put("attrs", JMXRemoteUtil.serialize2Str(attrs));		
		try {
			return new CompositeDataSupport(TYPE, map);
		} catch (OpenDataException e) {
			throw new RuntimeException(
					"Error when create CompositeData for SetAttributesNotification",
					e);
		}
	}

	protected void fromOpenData(CompositeData openData) {
		clientId = (String) openData.get("clientId");	
		// Uses the same keys as toOpenData. A payload that does not deserialize to an
		// AttributeList fails the cast with ClassCastException.
		attrs = (AttributeList)JMXRemoteUtil.deserializeFromStr((String)openData.get("attrs"));
	}
}
