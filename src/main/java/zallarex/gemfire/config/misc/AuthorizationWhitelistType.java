package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				    Authorization whitelist type
 * 
 * 
 * <p>
 * Java class for Authorization-whitelistType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Authorization-whitelistType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="virtual-user" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Authorization-whitelistType", propOrder = { "virtualUser" })
public class AuthorizationWhitelistType {

	// Holds one or more virtual users in document order; JAXB writes the field directly because
	// access is by field.
	@XmlElement(name = "virtual-user", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
	protected List<VirtualUserType> virtualUser;

	/**
	 * Gets the value of the virtualUser property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the virtualUser property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getVirtualUser().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link VirtualUserType }
	 * 
	 * 
	 */
	public List<VirtualUserType> getVirtualUser() {
		// Created on first access, so callers never see null even when no virtual-user element was
		// read.
		if (virtualUser == null) {
			virtualUser = new ArrayList<VirtualUserType>();
		}
		return this.virtualUser;
	}

}
