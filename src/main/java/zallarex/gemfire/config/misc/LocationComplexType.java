package zallarex.gemfire.config.misc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Location type
 * 
 * 
 * <p>
 * Java class for locationComplexType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="locationComplexType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="daemonurl" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="workspace" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationComplexType")
public class LocationComplexType {

	/**
	 * All three attributes are optional, so any of them may be null after unmarshalling.
	 */
	@XmlAttribute
	protected String daemonurl;
	@XmlAttribute
	protected String name;
	@XmlAttribute
	protected String workspace;

	/**
	 * Gets the value of the daemonurl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDaemonurl() {
		return daemonurl;
	}

	/**
	 * Sets the value of the daemonurl property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDaemonurl(String value) {
		// Setting null removes the daemonurl attribute when this object is written back to XML.
		this.daemonurl = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		// Setting null removes the name attribute when this object is written back to XML.
		this.name = value;
	}

	/**
	 * Gets the value of the workspace property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWorkspace() {
		return workspace;
	}

	/**
	 * Sets the value of the workspace property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setWorkspace(String value) {
		// Setting null removes the workspace attribute when this object is written back to XML.
		this.workspace = value;
	}

}
