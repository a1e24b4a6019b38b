package zallarex.nano.internal.app;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The request mappings of a web application, read from its config file: one
 * &lt;action path="..." class="..." view="..."/&gt; element per request path.
 */
public class WebConfig {
	private Map<String, ActionMapping> mappings = new HashMap<String, ActionMapping>();

	public WebConfig(InputStream in) throws Exception {
		// Counts every action element in the document, at any depth.
		NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
				.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			Element e = (Element) actions.item(i);
			// A later element with the same path replaces an earlier one. A missing attribute
			// reads as the empty string, so an element without a path maps the empty path.
			mappings.put(e.getAttribute("path"), new ActionMapping(e.getAttribute("path"),
					e.getAttribute("class"), e.getAttribute("view")));
		}
	}

	/**
	 * The mapping of the given request path, or null.
	 */
	public ActionMapping getActionMapping(String path) {
		return mappings.get(path);
	}

	public static class ActionMapping {
		private String path;
		private String actionClass;
		private String directView;

		public ActionMapping(String path, String actionClass, String directView) {
			this.path = path;
			this.actionClass = actionClass;
			this.directView = directView;
		}

		public String getPath() {
			return path;
		}

		public String getActionClass() {
			return actionClass;
		}

		public String getDirectView() {
			return directView;
		}
	}
}
