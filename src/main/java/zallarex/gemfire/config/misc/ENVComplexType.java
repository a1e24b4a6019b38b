package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				    Env type
 * 
 * 
 * <p>
 * Java class for ENVComplexType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ENVComplexType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="location" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="daemonurl" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ENVComplexType", propOrder = { "location" })
public class ENVComplexType {

	// Location elements keep their document order; the schema asks for at least one, but an empty
	// list is still possible in memory.
	@XmlElement(namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
	protected List<LocationComplexType> location;
	// Both attributes are optional, so either may be null after unmarshalling.
	@XmlAttribute
	protected String daemonurl;
	@XmlAttribute
	protected String name;

	/**
	 * Gets the value of the location property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the location property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getLocation().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link LocationComplexType }
	 * 
	 * 
	 */
	public List<LocationComplexType> getLocation() {
		// Created on first access so callers can add to it directly; an empty list writes no
		// location elements.
		if (location == null) {
			location = new ArrayList<LocationComplexType>();
		}
		return this.location;
	}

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

}
