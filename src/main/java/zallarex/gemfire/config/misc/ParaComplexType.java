/*
 * A JAXB binding of one parameter element; its name and value are read from XML attributes and
 * exposed through getters only.
 */
package zallarex.gemfire.config.misc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				    Para type: one name/value parameter of a group
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParaComplexType")
public class ParaComplexType {

	/**
	 * Null when the attribute is absent from the element.
	 */
	@XmlAttribute
	protected String name;
	@XmlAttribute
	protected String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
