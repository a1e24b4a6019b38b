package zallarex.gemfire.config.misc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a role of a virtual user; MisConfigUtil reads its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Defined-roleType")
public class DefinedRoleType
{

    /**
     * Filled by JAXB from the name attribute; null when the attribute is absent.
     */
    @XmlAttribute
    protected String name;

}
