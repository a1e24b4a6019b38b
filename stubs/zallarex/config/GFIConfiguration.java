/*
 * Stand-in for a connection to the configuration server (ConfigSource), which is not here: a
 * document of a workspace is the file <folder>/<workspace>/<document> of a local folder.
 */
package zallarex.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class GFIConfiguration {

	private final File folder;

	public GFIConfiguration(File folder) {
		this.folder = folder;
	}

	/**
	 * The file URL of the document, or no URL when it is missing.
	 */
	public URL[] getDocumentURL_WS(String workspace, String document) throws MalformedURLException {
		File file = new File(new File(folder, workspace), document);
		if (!file.isFile()) {
			return new URL[0];
		}
		return new URL[] { file.getAbsoluteFile().toURI().toURL() };
	}
}
