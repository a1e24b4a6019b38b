/*
 * Loads a named resource through the context class loader and unmarshals it with a JAXB context
 * built for the given package. It returns the value inside the root JAXBElement, or null when
 * unmarshalling throws JAXBException.
 */
package zallarex.gemfire.config.misc;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class Helper {

	public static Object readXMLToJava(String fileName,String packageName) {
		InputStream is = null;
		try {
			is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(fileName);
			JAXBContext jc = JAXBContext.newInstance(packageName);

			Unmarshaller unmarshaller = jc.createUnmarshaller();

			// The cast requires the root to be unmarshalled as a JAXBElement wrapper.
			JAXBElement ele = (JAXBElement) unmarshaller.unmarshal(is);
			return ele.getValue();

		} catch (JAXBException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Loads MiscConfig.xml from the classpath as a MisConfigComplexType root.
	 */
	public static void main(String[] args) {

		MisConfigComplexType cacheRoot = (MisConfigComplexType)Helper.readXMLToJava("MiscConfig.xml", "zallarex.gemfire.config.misc");
	}

}
