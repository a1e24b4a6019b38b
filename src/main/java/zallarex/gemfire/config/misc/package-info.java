/**
 * Sets the default XML namespace for JAXB mappings in this package.
 */
@XmlSchema(namespace = "http://www.corp.example/dsp/MiscConfig")
package zallarex.gemfire.config.misc;

import javax.xml.bind.annotation.XmlSchema;
