package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a virtual user of the authorization whitelist; MisConfigUtil indexes these users by name
 * and by their defined roles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Virtual-userType", propOrder = {
    "definedRole"
})
public class VirtualUserType
{

    // Required in the schema, but a missing element leaves the field null until the getter creates
    // an empty list.
    @XmlElement(name = "defined-role", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
    protected List<DefinedRoleType> definedRole;

    @XmlAttribute
    protected String                description;

    @XmlAttribute
    protected String                name;

    /**
     * Gets the value of the definedRole property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the definedRole property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getDefinedRole().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link DefinedRoleType }
     * 
     * 
     */
    public List<DefinedRoleType> getDefinedRole() {
        // Created on first access, so a user with no roles yields an empty list rather than null.
        if (definedRole == null) {
            definedRole = new ArrayList<DefinedRoleType>();
        }
        return this.definedRole;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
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
        this.name = value;
    }

}
