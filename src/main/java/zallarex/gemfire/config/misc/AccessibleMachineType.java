package zallarex.gemfire.config.misc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a machine a privileged user may log in from; it prints as its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Accessible-machineType")
public class AccessibleMachineType
{

    @XmlAttribute
    protected String name;

    @Override
    public String toString() {
        // Null when the XML element has no name attribute.
        return name;
    }

}
