package zallarex.gemfire.config.misc;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package: one factory method per bound type plus the root element
 * declaration.
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Qualified name of the root element; it must match the namespace in package-info and on the
     * element annotations, or unmarshalling will not bind to these classes.
     */
    private static final QName  _MiscConfig_QNAME = new QName("http://www.corp.example/dsp/MiscConfig", "miscConfig");

    /**
     * Create a new LdapSecurityGroupType type instance
     * 
     */
    public LdapSecurityGroupType createLdapSecurityGroupType() {
        return new LdapSecurityGroupType();
    }

    /**
     * Create a new VirtualUserType type instance
     * 
     */
    public VirtualUserType createVirtualUserType() {
        return new VirtualUserType();
    }

    /**
     * Create a new GroupComplexType type instance
     * 
     */
    public GroupComplexType createGroupComplexType() {
        return new GroupComplexType();
    }

    /**
     * Create a new PrivilegedUserType type instance
     * 
     */
    public PrivilegedUserType createPrivilegedUserType() {
        return new PrivilegedUserType();
    }

    /**
     * Create a new ConfigserviceSecurityGroupType type instance
     * 
     */
    public ConfigserviceSecurityGroupType createConfigserviceSecurityGroupType() {
        return new ConfigserviceSecurityGroupType();
    }

    /**
     * Create a new LocationComplexType type instance
     * 
     */
    public LocationComplexType createLocationComplexType() {
        return new LocationComplexType();
    }

    /**
     * Create a new MisConfigComplexType type instance
     * 
     */
    public MisConfigComplexType createMisConfigComplexType() {
        return new MisConfigComplexType();
    }

    /**
     * Create a new SecurityConfigType type instance
     * 
     */
    public SecurityConfigType createSecurityConfigType() {
        return new SecurityConfigType();
    }

    /**
     * Create a new ParaComplexType type instance
     * 
     */
    public ParaComplexType createParaComplexType() {
        return new ParaComplexType();
    }

    /**
     * Create a new AuthorizationWhitelistType type instance
     * 
     */
    public AuthorizationWhitelistType createAuthorizationWhitelistType() {
        return new AuthorizationWhitelistType();
    }

    /**
     * Create a new ENVComplexType type instance
     * 
     */
    public ENVComplexType createENVComplexType() {
        return new ENVComplexType();
    }

    /**
     * Create a new DefinedRoleType type instance
     * 
     */
    public DefinedRoleType createDefinedRoleType() {
        return new DefinedRoleType();
    }

    /**
     * Create a new AuthenticationWhitelistType type instance
     * 
     */
    public AuthenticationWhitelistType createAuthenticationWhitelistType() {
        return new AuthenticationWhitelistType();
    }

    /**
     * Create a new AccessibleMachineType type instance
     * 
     */
    public AccessibleMachineType createAccessibleMachineType() {
        return new AccessibleMachineType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MisConfigComplexType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.corp.example/dsp/MiscConfig", name = "miscConfig")
    public JAXBElement<MisConfigComplexType> createMiscConfig(MisConfigComplexType value) {
        return new JAXBElement<MisConfigComplexType>(_MiscConfig_QNAME, MisConfigComplexType.class, null, value);
    }

}
