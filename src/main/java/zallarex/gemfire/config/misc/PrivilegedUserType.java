package zallarex.gemfire.config.misc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a privileged user element: its name and description attributes and one or more accessible
 * machines.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Privileged-userType", propOrder = {
    "accessibleMachine"
})
public class PrivilegedUserType
{

    // Marked required in the schema, but an absent element still leaves the field null until the
    // getter creates an empty list.
    @XmlElement(name = "accessible-machine", namespace = "http://www.corp.example/dsp/MiscConfig", required = true)
    protected List<AccessibleMachineType> accessibleMachine;

    @XmlAttribute
    protected String                      description;

    @XmlAttribute
    protected String                      name;

    /**
     * Gets the value of the accessibleMachine property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the accessibleMachine property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAccessibleMachine().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link AccessibleMachineType }
     * 
     * 
     */
    public List<AccessibleMachineType> getAccessibleMachine() {
        // Creates the list on first access, so this getter never returns null and a missing
        // element reads as an empty list.
        if (accessibleMachine == null) {
            accessibleMachine = new ArrayList<AccessibleMachineType>();
        }
        return this.accessibleMachine;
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
