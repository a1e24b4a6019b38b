/*
 * Queries a directory service whose replies are XML documents. connect sends credentials with the
 * /CON command and keeps the session value that comes back. getUserEmail, getGroupUserList and
 * findUserByID then send that session as the app parameter of the /SFU and /LUG commands. Every
 * request builds a URL from LADURL, reads the reply through getResult and checks it with
 * checkStatus, which treats the root's first child as the status and, on failure, stores the
 * second child's text in reason. Lookups return null when the status is not OK, and they wrap URL
 * or stream failures in LAMLException, so connect must succeed before any lookup.
 */
package zallarex.gemfire.agent.helper;

import com.sun.net.ssl.internal.ssl.Provider;

import zallarex.lamlclnt.LAMLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LAMLClientUtil {
  private static final Logger log = Logger.getLogger( LAMLClientUtil.class );

  private static final String NO_REASON = "No Reason";

  /**
   * Selects which query parameter findUserByID sends: SOE_ID_TYPE sends uid, and any other value
   * sends ritsid.
   */
  public static final int SOE_ID_TYPE = 0;
  public static final int RITS_ID_TYPE = 1;

  static {
        // Runs once when the class loads, before any URL is opened. It registers the provider and
        // sets the process-wide property so that URL protocol handlers are also looked up in that
        // package.
        Security.addProvider(new Provider());
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
  }

  protected DocumentBuilderFactory dbf;
  protected DocumentBuilder db;
  /**
   * Session value returned by /CON; later queries send it as their app parameter, and a successful
   * disconnect sets it back to null.
   */
  protected String lamlSession;
  protected String LADURL;

  /**
   * Text of the last failed reply; each request resets it to NO_REASON first (connect does so
   * through disconnect), and checkStatus overwrites it on failure.
   */
  protected String reason = NO_REASON;
  protected boolean connected;
  /**
   * Credentials kept by connect so that disconnect can send them again in its /XPS request.
   */
  protected String app;
  protected String pwd;
  protected String userID;

  public LAMLClientUtil(String url) {
   LADURL = url;
  }

  public synchronized boolean connect(String userID,
                                      String pwd,
                                      String app
                                      ) throws LAMLException {
    this.userID = userID;
    this.pwd = pwd;
    this.app = app; 

    // disconnect parses its reply with db, so a parser must exist first; a successful disconnect
    // then sets db to null, which is why initialParser runs again below.
    if ( db == null)
      initialParser();

    // Ends any earlier session before opening a new one; its boolean result is not checked, so a
    // failed /XPS reply does not stop the connect.
    disconnect();

    initialParser();

    String ladurl = LADURL + "/CON?rtype=nvpairs&app="+encode(app) + "&uid="+encode(userID)+"&pwd="+encode(pwd);
     // Logs the request without the pwd parameter, with its values not encoded.
     log.info("lad url: " + LADURL + "/CON?rtype=nvpairs&app="+app + "&uid="+userID);
    try {
      URL lad = new URL(ladurl);
      NodeList docNode = getResult(lad.openStream());
      if (!checkStatus(docNode))
        return false;
      log.info("LAD Connection Made - App: " + app);
      // On an OK reply the root's second child holds the session text, right after the status
      // node.
      Node sessionND = docNode.item(1);
      lamlSession = sessionND.getFirstChild().getNodeValue();
      connected = true;
      return true;
    } catch (MalformedURLException ex) {
      log.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      log.error("Error - IO : " + ex.getMessage(),ex);
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
  }

  public synchronized boolean disconnect() throws LAMLException {

    resetReason();
    String ladurl = LADURL + "/XPS?rtype=nvpairs&app="+encode(app) + "&uid="+encode(userID)+"&pwd="+encode(pwd);
    try {
      URL lad = new URL(ladurl);
	 NodeList docNode = getResult(lad.openStream());
     if (!checkStatus(docNode))
        return false;
      log.info("XPS Command - App: " + app);
      // Only a successful /XPS reply clears this state; a failed one returns false with reason set
      // and leaves connected, db and the session unchanged.
      connected = false;
      dbf = null;
      db = null;
      lamlSession = null;


      return true;
    } catch (MalformedURLException ex) {
      log.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      log.error("Error - IO : " + ex.getMessage(),ex);
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
  }


  private void resetReason() {
    reason = NO_REASON;
  }

  /**
   * String.valueOf turns a null value into the text null, so an unset app or session is sent as
   * null rather than failing; UTF-8 must be supported by every JVM, so the catch is not expected
   * to run.
   */
  private static String encode(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

 public String getUserEmail(String soeId) throws LAMLException {
    resetReason();
    String ladurl = LADURL + "/SFU?rtype=nvpairs&app="+encode(lamlSession) + "&uid="+encode(soeId);
    try {
      URL lad = new URL(ladurl);
      NodeList docNode = getResult(lad.openStream());
      if (!checkStatus(docNode))
        return null;
      log.info("SFU command  - soeId: "+soeId);

      for ( int i = 1; i < docNode.getLength(); i++)  {
    	  Node firstChild = docNode.item(i).getFirstChild();
    
    	  if (firstChild.getNodeValue().contains( "@") && firstChild.getNodeValue().contains( ".com"))
    		  return firstChild.getNodeValue();
      }
      return null;

    } catch (MalformedURLException ex) {
      log.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      log.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
  }
  
  public List getGroupUserList(String grpName) throws LAMLException {
	    resetReason();
	    List list = null;
	    String ladurl = LADURL + "/LUG?rtype=nvpairs&app="+encode(lamlSession) + "&grp="+encode(grpName);
	    try {
	      URL lad = new URL(ladurl);
	      NodeList docNode = getResult(lad.openStream());
	      if (!checkStatus(docNode))
	        return list;
	      log.info("LUG command  - grp: "+grpName);
	      list = new ArrayList();
	      // Collects the text of every node after the status, in reply order; an OK reply with
	      // only a status gives an empty list, not null.
	      for ( int i = 1; i < docNode.getLength(); i++) 
	    	  list.add(docNode.item(i).getFirstChild().getNodeValue());
	      
	      return list;
	    } catch (MalformedURLException ex) {
	      log.error("Error - Invalid URL : " + ex.getMessage());
	      throw new LAMLException("Problem connecting to LAD - malformed URL");
	    } catch (IOException ex) {
	      log.error("Error - IO : " + ex.getMessage());
	      throw new LAMLException("Problem connecting to LAD - can not open stream");
	    }
	  }  
  
  
  /**
   * Builds a new non-validating builder that drops comments and ignorable whitespace; connect
   * calls it so that each session starts with a new parser.
   */
  protected void initialParser() throws LAMLException {
      dbf = DocumentBuilderFactory.newInstance();
      dbf.setValidating(false);
      dbf.setIgnoringComments(true);
      dbf.setIgnoringElementContentWhitespace(true);
      dbf.setExpandEntityReferences(false);
      try {
        // the result comes from the network, so external entities and DTDs are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        db = dbf.newDocumentBuilder();
      } catch (ParserConfigurationException pce) {
        log.error("Error - Parser conf.: " + pce.getMessage());
        throw new LAMLException("Parser Configuration Error");
      }
  }


 /**
  * The stream is closed whether parsing succeeds or fails.
  */
 protected NodeList getResult(InputStream in) throws LAMLException {
    try {
      Document doc = db.parse(in);
      in.close();
      // Returns the root element's children; callers read item 0 as the status and the rest as
      // values.
      return doc.getDocumentElement().getChildNodes();
    } catch (SAXException se) {
      log.error("Error - XML Parser  : " + se.getMessage());
      throw new LAMLException("Error Parsing result");
    } catch (IOException ioe) {
      log.error("Error - IO : " + ioe.getMessage());
      throw new LAMLException("Error Parsing result");
    } finally {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }

  protected boolean checkStatus(NodeList nl) throws LAMLException {
    // An empty root has no status node, so the reply counts as failed with reason Invalid Result.
    if (nl.getLength() < 1) {
      reason = "Invalid Result";
      return false;
    }
    Node statusND = nl.item(0);
    // Only the exact text OK passes. Any other status makes the next sibling's text the reason;
    // for example, status ERR followed by Bad user sets reason to Bad user.
    if (statusND.getFirstChild().getNodeValue().equals("OK")) 
      return true;
    Node reasonND = nl.item(1);
    reason = reasonND.getFirstChild().getNodeValue();
    return false;
  }

  public String getUserRITSID(String soeID) throws LAMLException{
    Map dirEntry = findUserByID(soeID,SOE_ID_TYPE);
    if (dirEntry == null)
      return null;
    // Reads the ritsid element from the map that findUserByID builds; the result is null if the
    // lookup failed or the reply had no such element.
    return (String) dirEntry.get("ritsid");
  }

  public String getUserSOEID(String ritsID) throws LAMLException{
     Map dirEntry = findUserByID(ritsID,RITS_ID_TYPE);
     if (dirEntry == null)
       return null;
     return (String) dirEntry.get("uid");
  }

  public Map findUserByID(String id, int idType) throws LAMLException{
    resetReason();
    Map map = null;
    String ladurl = LADURL + "/SFU?rtype=nvpairs&app="+encode(lamlSession);
    if (idType == SOE_ID_TYPE)
      ladurl += "&uid=" + encode(id);
    else
      ladurl += "&ritsid=" + encode(id);
    try {
      URL lad = new URL(ladurl);
      NodeList docNode = getResult(lad.openStream());
      if (checkStatus(docNode)) {
        log.info("SFU command Made - id: "+id);
        map = new HashMap();
        // Keys are element names and values are their text. If a name appears twice, the later
        // value replaces the earlier one, and a failed status leaves the map null.
        for ( int i = 1; i < docNode.getLength(); i++) {
         map.put(docNode.item(i).getNodeName(),
                docNode.item(i).getFirstChild().getNodeValue());
        }
      } else {
        log.info("SFU command invalid - id: " + id);
      }

      return map;
    } catch (MalformedURLException ex) {
      log.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      log.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
  }

/**
 * Connects, then prints one email lookup and four group lists; any exception is printed instead of
 * rethrown.
 */
public static void main(String args[] ) {
	
	LAMLClientUtil c = new LAMLClientUtil("http://lad.example:81");
	try {
		c.connect("<app-user>","<password>","app");

		System.out.println(c.getUserEmail("user01"));
		System.out.println(c.getGroupUserList("gfidti_tqtools"));
		System.out.println(c.getGroupUserList("gfidti_dspAdmin"));
		System.out.println(c.getGroupUserList("gfidti_dspSupport"));
		System.out.println(c.getGroupUserList("gfidti_dspRO"));
		
				
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	}

}
