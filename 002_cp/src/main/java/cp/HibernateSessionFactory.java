/*
 * Builds one Hibernate SessionFactory from an installation root and opens sessions from it.
 * getSession reads context parameters from WEB-INF/web.xml through parserWebXML and base settings
 * from WEB-INF/classes/hibernate.properties. It builds the factory, with mappings from two class
 * directories, only when web.xml supplies a URL, user name and password. The factory and
 * Configuration are static and shared by every instance: getProperty answers from the last
 * Configuration built, and closeAll closes the factory.
 */
package cp;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HibernateSessionFactory {
	/**
	 * Null until a build succeeds; a new build is tried only while it is null or closed.
	 */
	private static SessionFactory sessionFactory;
	private static Configuration cfg;

	public Session getSession(String CH_path) throws HibernateException {
		// A factory already built serves every later session.
		if (sessionFactory != null && !sessionFactory.isClosed())
			return sessionFactory.openSession();
		String urlVal = ""; //property name - assay.url
		String usernameVal = ""; //property name - assay.username
		String passwordVal = ""; //property name - assay.password
		String dataDir = ""; //property name - data.directory
		String protocolDir = ""; //property name - protocol.directory
		// Each build starts from a new Configuration, which getProperty reads later.
		cfg = new Configuration();
	    try {
	      System.out.println("CATALINA_HOME: "+CH_path);
		  // The properties file is opened first, so if it is missing the catch is reached before
		  // web.xml is read.
		  FileInputStream fis = new FileInputStream(CH_path+"//WEB-INF//classes//hibernate.properties");
		  Vector params = parserWebXML(CH_path+"//WEB-INF//web.xml");
		  // When a name repeats, its last value wins; names not checked here are ignored.
		  for (int i=0; i< params.size(); i++) {
			  Params p = (Params)params.get(i);
			  if (p.name.equals("assay.url")) {
				  urlVal = p.value;
			  }
			  if (p.name.equals("assay.username")) {
				  usernameVal = p.value;
			  }
			  if (p.name.equals("assay.password")) {
				  passwordVal = p.value;
			  }
			  if (p.name.equals("data.directory")) {
				  dataDir = p.value;
			  }
			  if (p.name.equals("protocol.directory")) {
				  protocolDir = p.value;
			  }
		  }
	      Properties props = new Properties();
	      props.load(fis);
	      // web.xml connection settings override hibernate.properties
	      if ((urlVal.length() > 0) && (usernameVal.length() > 0) && (passwordVal.length() > 0)) {
		      props.setProperty("hibernate.connection.url", urlVal);
		      props.setProperty("hibernate.connection.username", usernameVal);
		      props.setProperty("hibernate.connection.password", passwordVal);
		      // The two directory settings are carried in the configuration, where getProperty can
		      // read them.
		      props.setProperty("data.directory", dataDir);
		      props.setProperty("protocol.directory", protocolDir);
			  System.out.println("URL: "+props.getProperty("hibernate.connection.url"));
		      cfg.setProperties(props);
	         
		      File file = new File(CH_path+"//WEB-INF//classes//assays//com//");
		      // Mapping files under these two directories define the entities that sessions can
		      // query.
		      cfg.addDirectory(file);
		      file = new File(CH_path+"//WEB-INF//classes//assays//hibernate//");
		      cfg.addDirectory(file);
		      
	
		      cfg.createMappings();
		      sessionFactory = cfg.buildSessionFactory();
	      }
	    } catch (Exception e) {
	      // Any failure is only printed, and the factory stays as it was before this call.
	      System.err.println("%%%% Error Creating SessionFactory %%%%" + e.getMessage());
	      System.err.println(e.getMessage());
	    }
		// Opens the session from whatever factory this call or an earlier one built.
		Session session = sessionFactory.openSession();
		return session;
	}
	
	/**
	 * Returns a name/value pair for each context-param element, taken from the first param-name
	 * and param-value inside it; on any error it returns the pairs gathered so far, possibly none.
	 */
	private static Vector parserWebXML(String fileName) {
		Vector paramList = new Vector();
	    try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// External entities and external DTDs are not loaded, so the parse reads only the
	    	// named file.
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document docConfig = docBuilder.parse(new File(fileName));
			docConfig.getDocumentElement().normalize();
			NodeList unitList = docConfig.getElementsByTagName("context-param");
	        for (int s = 0; s < unitList.getLength(); s++) {
	        	Node currentNode = unitList.item(s);
	            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
	            	Node paramName = ((Element)currentNode).getElementsByTagName("param-name").item(0);
	            	Node paramValue = ((Element)currentNode).getElementsByTagName("param-value").item(0);
	            	Params element = new Params(paramName.getTextContent(), paramValue.getTextContent());
	            	paramList.addElement(element);
	            }
	        }
	    }
	    catch (Exception e) {
	    	System.out.println(e.getMessage());
	    }
		return paramList;
	}
	/**
	 * Reads from the Configuration of the last build, so getSession must have run first; that
	 * holds the hibernate.properties values, plus the two directory settings when web.xml supplied
	 * the credentials.
	 */
	public static String getProperty(String propName) {
		return cfg.getProperty(propName);
	}
	
	/**
	 * A failure on close is only reported to stderr.
	 */
	public void closeAll() {
        try {
			sessionFactory.close();
		} catch (Exception e) {
			System.err.println("%%%% Error Closing SessionFactory %%%%");
		}
	}
}
