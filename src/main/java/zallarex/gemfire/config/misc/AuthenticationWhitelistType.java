package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				    Authentication whitelist type
 * 
 * 
 * <p>
 * Java class for Authentication-whitelistType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Authentication-whitelistType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="privileged-user" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Authentication-whitelistType", propOrder = { "privilegedUser" })
public class AuthenticationWhitelistType {

	// Holds one or more privileged users in document order; JAXB fills the field directly because
	// access is by field.
	@XmlElement(name = "privileged-user", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
	protected List<PrivilegedUserType> privilegedUser;

	/**
	 * Gets the value of the privilegedUser property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the privilegedUser property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getPrivilegedUser().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PrivilegedUserType }
	 * 
	 * 
	 */
	public List<PrivilegedUserType> getPrivilegedUser() {
		// Created on first access, so callers never see null even when the element was absent.
		if (privilegedUser == null) {
			privilegedUser = new ArrayList<PrivilegedUserType>();
		}
		return this.privilegedUser;
	}

}
