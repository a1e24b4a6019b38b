/*
 * Turns a configuration key into a readable local file path. Keys are resolved to property sets by
 * GFIMessengerInfoService, with a MISFileStreamService registered in the static initializer before
 * the shared instance is created, and the entry under "url" gives the file's location. A file URL
 * yields its path directly, while any other URL is copied into a temp file whose name carries a
 * "_<PID>_" marker. removeTempFile later deletes only paths bearing that marker.
 */
package zallarex.messaging.gemfire.util;

import zallarex.gemfire.Constants;
import zallarex.messaging.GFIMessengerException;
import zallarex.messaging.mis.GFIMessengerInfoService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class read configuration file from MIS and store in local temp place.
 * It will return a local temp place to Gemfire.
 */
public class GemfireConfigFileUtil {
	private static Logger  logger = Logger.getLogger(GemfireConfigFileUtil.class);	
	static final String CONFIG_SEVICE_FILE = "gfi-configuration.xml";
	static Logger cat = Logger.getLogger (GemfireConfigFileUtil.class.getName());
	
	static {
		MISFileStreamService fss = new MISFileStreamService();
		GFIMessengerInfoService.getInstance().register(fss);
	}
	
	static GemfireConfigFileUtil inst = new GemfireConfigFileUtil();
	private GemfireConfigFileUtil(){}
	
	public static GemfireConfigFileUtil getInstance(){
		return inst;
	}
	
	public Properties retrieveProperties(String configFileKey) throws GFIMessengerException{
		return GFIMessengerInfoService.getInstance().getMessengerInfo(configFileKey);
	}
	public URL retrieveAnyFileURL(String configFileKey) throws GFIMessengerException{
		Properties prop = retrieveProperties(configFileKey);
		return (URL)prop.get("url");
	}
	/**
	 * read any file into temp folder and return it's temp location.
	 * A "file" URL is returned as its local path without copying.
	 */
	public String retrieveAnyFile(String configFileKey) throws GFIMessengerException {
		URL configFileURL = retrieveAnyFileURL(configFileKey);
		if(configFileURL.getProtocol().equalsIgnoreCase("file")) {
			String filePath = configFileURL.toString().substring("file:".length());
			if(filePath.startsWith("//")) {
				filePath = filePath.substring(2);
			}
			
			return filePath;
		}
		
		InputStream reader = null;
		OutputStream writer = null;
		try {
			String tmpFilePrefix = retrieveFileName(configFileKey);
			// The relative directory "config" is used only when java.io.tmpdir is unset; mkdir
			// below creates just the last directory level.
			String location = System.getProperty("java.io.tmpdir", "config");
			
			File dir = new File(location);
			if(!dir.exists()){
				dir.mkdir();
			}
			if(logger.isDebugEnabled())
			logger.debug("place file to "+location);
			try {
				// Example: prefix "primaryServer.xml", a Constants.PID of 4242 and a time ending
				// in 567 ms give "primaryServer.xml_4242_567"; createTempFile then adds random
				// characters and ".tmp". If this step throws, the marker is absent and
				// removeTempFile will not delete the copy.
				tmpFilePrefix += "_" + Constants.PID + "_" + System.currentTimeMillis() % 1000;
			}catch(Throwable t) {
				//do nothing.
			}
			File tmpFile = File.createTempFile(tmpFilePrefix, null, dir);

			reader = new BufferedInputStream(configFileURL.openStream());
			
			writer = new BufferedOutputStream(new FileOutputStream(tmpFile));
			
			byte[] buffer = new byte[8192];//copy 8k for one time
			int len = -1;
			while ((len = reader.read(buffer)) != -1){
				writer.write(buffer, 0, len);
			}
			// Flushing here lets a write failure surface as GFIMessengerException, since errors
			// from close in the finally block are swallowed.
			writer.flush();
			return tmpFile.getAbsolutePath();
		} catch (IOException e) {
			throw new GFIMessengerException(e);
		} finally {
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (writer != null){
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}	
	}

	/**
	 * Get the name of config file, assuming its path is trailed by '../'XXXX.xml'
	 */
	private String retrieveFileName(String configFileKey) {
		String[] parts = configFileKey.split("/");
		if (parts != null){
			return parts[parts.length - 1];
		}else{
			throw new IllegalArgumentException("Wrong configuration file key. No document name specified.");
		}
	}
	
	public void removeTempFile(String key, String fileName){
		File tmpCacheConfigFile = null;
		try {
			if (key == null || fileName == null){
				return;
			}
			tmpCacheConfigFile = new File(fileName);
			// The marker check keeps local originals returned for file URLs from being deleted;
			// any failure is logged as a warning and not rethrown.
			if (tmpCacheConfigFile.exists() && tmpCacheConfigFile.getName().contains("_" + Constants.PID + "_")){
				tmpCacheConfigFile.delete();
			}
		} catch (Throwable ex) {
			cat.warn("exception when delete tmp cache/ds config files", ex);
		}	
	}
	
	public static void main(String[] ar) throws Exception {
		GemfireConfigFileUtil util = new GemfireConfigFileUtil();
		String fileName = util.retrieveAnyFile("stream:///Workspace/Test_Solution1/config/primaryServer.xml");
		System.out.println(fileName);
	}
}
