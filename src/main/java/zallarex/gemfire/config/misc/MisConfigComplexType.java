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
 * 				    MisConfig type
 * 
 * 
 * <p>
 * Java class for MisConfigComplexType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="MisConfigComplexType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="env" maxOccurs="unbounded"/>
 *         &lt;element ref="security-config"/>
 *         &lt;element ref="groups" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="master" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MisConfigComplexType", propOrder = { "env", "securityConfig",
		"groups" })
public class MisConfigComplexType {

	// Marshalling follows propOrder, so all env elements come first, then security-config, then
	// groups; changing propOrder changes the XML produced.
	@XmlElement(namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
	protected List<ENVComplexType> env;
	// A single required element with no lazy default, so this can be null if it was never read or
	// set.
	@XmlElement(name = "security-config", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
	protected SecurityConfigType securityConfig;
	// The groups elements come last, after security-config, and keep their document order.
	@XmlElement(namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
	protected List<GroupComplexType> groups;
	// Optional attribute, so it may be null after unmarshalling.
	@XmlAttribute
	protected String master;

	/**
	 * Gets the value of the env property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the env property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getEnv().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ENVComplexType }
	 * 
	 * 
	 */
	
	public List<ENVComplexType> getEnv() {
		// Created on first access so callers can add to it directly; an empty list writes no env
		// elements.
		if (env == null) {
			env = new ArrayList<ENVComplexType>();
		}
		return this.env;
	}

	/**
	 * Gets the value of the securityConfig property.
	 * 
	 * @return possible object is {@link SecurityConfigType }
	 * 
	 */
	public SecurityConfigType getSecurityConfig() {
		// May return null, unlike the list getters, which create an empty list instead.
		return securityConfig;
	}

	/**
	 * Sets the value of the securityConfig property.
	 * 
	 * @param value
	 *            allowed object is {@link SecurityConfigType }
	 * 
	 */
	public void setSecurityConfig(SecurityConfigType value) {
		this.securityConfig = value;
	}

	/**
	 * Gets the value of the groups property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the groups property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getGroups().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link GroupComplexType }
	 * 
	 * 
	 */
	public List<GroupComplexType> getGroups() {
		// Created on first access so callers can add to it directly; an empty list writes no
		// groups elements.
		if (groups == null) {
			groups = new ArrayList<GroupComplexType>();
		}
		return this.groups;
	}

	/**
	 * Gets the value of the master property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMaster() {
		return master;
	}

	/**
	 * Sets the value of the master property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMaster(String value) {
		// Setting null removes the master attribute when this object is written back to XML.
		this.master = value;
	}

}
