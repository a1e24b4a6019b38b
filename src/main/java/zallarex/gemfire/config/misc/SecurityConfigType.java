package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the security configuration. propOrder fixes the order in which child elements are written
 * out: authentication, authorization, LDAP groups, then config-service groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Security-configType", propOrder = {
    "authenticationWhitelist",
    "authorizationWhitelist",
    "ldapSecurityGroup",
    "configserviceSecurityGroup"
})
public class SecurityConfigType
{

    // Required in the schema, but this getter and getAuthorizationWhitelist may still return null
    // if the element is missing, since JAXB does not validate by default.
    @XmlElement(name = "authentication-whitelist", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
    protected AuthenticationWhitelistType    authenticationWhitelist;

    @XmlElement(name = "authorization-whitelist", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
    protected AuthorizationWhitelistType     authorizationWhitelist;

    // The element names start with a capital letter and must match the XML exactly, since JAXB
    // compares names case-sensitively.
    @XmlElement(name = "Ldap-security-group", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
    protected List<LdapSecurityGroupType>    ldapSecurityGroup;

    @XmlElement(name = "Configservice-security-group", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
    protected List<ConfigserviceSecurityGroupType> configserviceSecurityGroup;

    /**
     * Gets the value of the authenticationWhitelist property.
     * 
     * @return possible object is {@link AuthenticationWhitelistType }
     * 
     */
    public AuthenticationWhitelistType getAuthenticationWhitelist() {
        return authenticationWhitelist;
    }

    /**
     * Sets the value of the authenticationWhitelist property.
     * 
     * @param value
     *            allowed object is {@link AuthenticationWhitelistType }
     * 
     */
    public void setAuthenticationWhitelist(AuthenticationWhitelistType value) {
        this.authenticationWhitelist = value;
    }

    /**
     * Gets the value of the authorizationWhitelist property.
     * 
     * @return possible object is {@link AuthorizationWhitelistType }
     * 
     */
    public AuthorizationWhitelistType getAuthorizationWhitelist() {
        return authorizationWhitelist;
    }

    /**
     * Sets the value of the authorizationWhitelist property.
     * 
     * @param value
     *            allowed object is {@link AuthorizationWhitelistType }
     * 
     */
    public void setAuthorizationWhitelist(AuthorizationWhitelistType value) {
        this.authorizationWhitelist = value;
    }

    /**
     * Gets the value of the ldapSecurityGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the ldapSecurityGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getLdapSecurityGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link LdapSecurityGroupType }
     * 
     * 
     */
    public List<LdapSecurityGroupType> getLdapSecurityGroup() {
        // Created on first access, so this getter never returns null.
        if (ldapSecurityGroup == null) {
            ldapSecurityGroup = new ArrayList<LdapSecurityGroupType>();
        }
        return this.ldapSecurityGroup;
    }

    /**
     * Gets the value of the configserviceSecurityGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the configserviceSecurityGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getConfigserviceSecurityGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ConfigserviceSecurityGroupType }
     * 
     * 
     */
    public List<ConfigserviceSecurityGroupType> getConfigserviceSecurityGroup() {
        // Created on first access, so this getter never returns null.
        if (configserviceSecurityGroup == null) {
            configserviceSecurityGroup = new ArrayList<ConfigserviceSecurityGroupType>();
        }
        return this.configserviceSecurityGroup;
    }

}
