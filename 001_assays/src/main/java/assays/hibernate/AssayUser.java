/*
 * Describes a user account: login, password, rights levels, export and FTP permissions, a default
 * user group and a per-user settings XML string. importSettings must run before the rights checks
 * and view settings mean anything, because it copies adminRights into administrationRights and
 * reads the view limit and full-id flag from the XML. exportSettings writes those two values back
 * into the XML through a small tag writer that keeps its state in shared fields. The admin-right
 * helpers turn rights numbers into HTML options or a label.
 */
package assays.hibernate;

import assays.com.Util;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class AssayUser extends AssayPersistent
{

    private String loginName;
    private Integer adminRights;
    private Integer exportRights;

    private String password;

    private String idPrefix;

    private String ftpDirectory;

    private Integer ftpIsAllowed;

    private String userSettings;

    private UserGroup defaultUserGroup;



    /**
     * These working values are not loaded from stored fields directly; they start at defaults and
     * are filled by importSettings, setViewLimit, setShowFullId and initializeRights.
     */
    private int viewLimit = 0;
    private boolean showFullId = false;
    private int administrationRights = 0;
    private int createRights = 0;
    private int vocabularyRights = 0;
    private int configurationRights = 0;

    public boolean canCreateGroup() {
        return (createRights > 0);
    }

    /**
     * Thresholds follow accessValues: 3000 and above is full editing, 2000 limited editing and
     * 1000 view only, so 2500 passes isWriteAdministrator but not isPowerAdministrator. These
     * checks read administrationRights, which stays 0 until importSettings runs.
     */
    public boolean isPowerAdministrator() {
        return (administrationRights >= 3000);
    }

    public boolean isWriteAdministrator() {
        return (administrationRights >= 2000);
    }

    public boolean isAdministrator() {
        return (administrationRights >= 1000);
    }

    public UserGroup getDefaultUserGroup() {
        return this.defaultUserGroup;
    }


    public int getAdministrationRights() {
        return administrationRights ;
    }
    public int getCreateRights() {
        return createRights ;
    }
    public int getVocabularyRights() {
        return vocabularyRights ;
    }
    public int getConfigurationRights() {
        return configurationRights ;
    }
    /**
     * Administration rights are not set here; they come only from importSettings.
     */
    public void initializeRights( int creat, int vocab, int config ) {
        this.configurationRights = config;
        this.vocabularyRights = vocab;
        this.createRights = creat;
    }

    public int getViewLimit() {
        return viewLimit ;
    }
    public boolean isShowFullId() {
        return showFullId;
    }
    public void setViewLimit( int val ) {
        viewLimit = val;
    }
    public void setShowFullId( boolean val ) {
        showFullId = val;
    }






    /**
     * The defaults are applied first and overridden only when userSettings is non-empty, its root
     * version attribute is exactly 1.17 and it has exactly one UserConf element. Any exception is
     * caught and dropped, so values assigned before the failure remain. The factory rejects
     * documents that contain a DOCTYPE declaration.
     */
    public void importSettings( int defViewLimit, boolean defShowFullId ) {
         viewLimit = defViewLimit;
         showFullId = defShowFullId;
         administrationRights = (adminRights!=null)? adminRights.intValue():0;
         if ( (userSettings!=null)&&!userSettings.equals("") ) {
           try{
               final InputSource source = new InputSource(new StringReader(userSettings));
               final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
               dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final DocumentBuilder db = dbf.newDocumentBuilder();
                final Document doc = db.parse(source);
                final Element root = doc.getDocumentElement();
                root.normalize();
                final String version = root.getAttribute(Xversion);
                if ((version!=null)&&(version.equals("1.17"))) {
                    final NodeList nodeList = root.getElementsByTagName(XUserConf);
                    final int count = nodeList.getLength();
                    if (count == 1) {
                        final Element userConf = (Element)nodeList.item(0);
                        final String viewLimitText =  userConf.getAttribute(Xviewlimit);
                        viewLimit = Util.getInt(viewLimitText);
                        final String showFullIdText =  userConf.getAttribute(XshowFullId);
                        // Only the exact text 1 turns the flag on; a missing attribute reads as an
                        // empty string and gives false.
                        showFullId = showFullIdText.equals("1");
                    }
                }
           }
           catch(Exception e){
           }
         }
    }



    private static final String Xname= "name";
    private static final String Xcomment= "comment";
    private static final String Xsettings = "User_Settings";
    private static final String Xversion = "version";
    private static final String XUserConf = "UserConf";
    private static final String Xviewlimit = "view_limit";
    private static final String XshowFullId = "show_full_id";



    // state of the small XML writer used by exportSettings
    private Stack tagStack;
    /**
     * True while a start tag is still open, so attributes can still be appended to it and the next
     * startTag or endTag must first close it.
     */
    private boolean isStarted = false;


    private StringBuffer xmlOut;
    private String prevName;
    /**
     * Closes an open parent with '>' and pushes its name, then opens the new tag on a fresh CRLF
     * line; the new tag stays open for attribute calls.
     */
    private void startTag(String name) {
         if (isStarted){
             xmlOut.append('>');
             tagStack.push(prevName);
         }
         xmlOut.append("\r\n");
         xmlOut.append('<');
         xmlOut.append(name);
         prevName = name;
         isStarted = true;
    }

    /**
     * An open tag with no children is closed as self-closing. Otherwise the most recent parent is
     * popped and given a closing tag, so each call must pair with a startTag.
     */
    private void endTag() {
         if (isStarted) {
             xmlOut.append("/>");
             isStarted = false;
         }
         else {
             xmlOut.append("\r\n");
             prevName = (String)tagStack.pop();
             xmlOut.append("</");
             xmlOut.append(prevName);
             xmlOut.append('>');
         }
    }

    private void attribute(String name, String value) {
          xmlOut.append(' ');
          xmlOut.append(name);
          xmlOut.append("=\"");
          xmlOut.append(value);
          xmlOut.append('"');
    }

    /**
     * Resets the writer state, then produces a User_Settings element, preceded by a CRLF, with
     * version 1.17 and one self-closing UserConf element, for example view_limit="50"
     * show_full_id="1". This is the shape importSettings reads back.
     */
    public void exportSettings() {
       this.xmlOut = new StringBuffer();
       tagStack = new Stack();
       isStarted = false;
       startTag(Xsettings);
       attribute(Xversion, "1.17");
       startTag(XUserConf);
       attribute(Xviewlimit, String.valueOf(viewLimit));
       attribute(XshowFullId, (this.isShowFullId()) ? "1" : "0");
       endTag();
       endTag();
       this.userSettings = xmlOut.toString();
    }



public String getIdAsTitle() {
    return new StringBuffer().append("title=\"Id=").append(getId().toString()).append("\"").toString();
}

/**
 * Equality is by id only; otherUser's other fields are not compared, and this user's id must be
 * set.
 */
public boolean isEqual(AssayUser otherUser) {
  return (otherUser!=null) && (this.getId().equals(otherUser.getId()));
}

public Integer getFtpIsAllowed() {
    return this.ftpIsAllowed;
}

/**
 * Tests the low byte like the other Integer flags: 1 gives true, while 0 and 256 give false.
 */
public boolean isFtpAllowed() {
    return (this.ftpIsAllowed!=null&&this.ftpIsAllowed.byteValue()>0) ? true:false;
}


public String getFtpDirectory() {
    return this.ftpDirectory;
}

public String getIdPrefix() {
    return this.idPrefix;
}


public String getLoginName() {
    return this.loginName;
}


public Integer getExportRights() {
    return this.exportRights;
}


public boolean hasAdvancedExportRights() {
     return (exportRights!=null && exportRights.byteValue()> 0);
}


public Integer getAdminRights() {
    return this.adminRights;
}


public String getPassword(){
    return this.password;
}


public String getUserSettings() {
    return this.userSettings;
}



public void setFtpIsAllowed(Integer val) {
    this.ftpIsAllowed = val;
}

public void setFtpDirectory(String val) {
    this.ftpDirectory = val;
}

public void setIdPrefix(String val) {
    this.idPrefix = val;
}

public void setLoginName(java.lang.String name) {
    this.loginName = name;
}

public void setDefaultUserGroup(UserGroup val) {
    this.defaultUserGroup = val;
}

public void setAdminRights(Integer val) {
    this.adminRights = val;
}

public void setExportRights(Integer val) {
    this.exportRights = val;
}


public void setPassword(java.lang.String value) {
    this.password = value;
}

public String toString() {
    return new StringBuffer().append( this.getId() ).append("  ").append( this.getVisibleName() ).append(" : ").append( loginName ).toString();
};


public void setUserSettings(String val) {
    this.userSettings = val;
}



    /**
     * The two arrays are parallel: each label pairs with the minimum rights value at the same
     * index.
     */
    private static final String accessVariants[] = {"non-accessible","view only","limited editing","full editing"};
    private static final int accessValues[] = {0,1000,2000,3000};


   public static String getAdminRightSelectionNew() {
       final StringBuffer buffer = new StringBuffer();

       for( int i=0; i<accessVariants.length; i++ ){
              buffer.append("<option ");
              buffer.append("value=\"").append( accessValues[i] ).append("\">").append(accessVariants[i]);
       }
       return buffer.toString();
   }


   /**
    * Picks the highest level whose value the stored adminRights reaches. For 2500 the loop stops
    * at index 3 and steps back to 2, selecting limited editing; null or negative rights give level
    * 0, and 5000 gives level 3.
    */
   public String getAdminRightSelection() {
       final StringBuffer buffer = new StringBuffer();
       int level=1;
       int rights = (adminRights!=null)? adminRights.intValue():0;
       for( ; level< accessValues.length && rights>=accessValues[level]; level++ );
       level--;

       for( int i=0; i<accessVariants.length; i++ ){
              buffer.append("<option ");
              if (i == level )
                  buffer.append("selected ");
              buffer.append("value=\"").append( accessValues[i] ).append("\">").append(accessVariants[i]);
       }
       return buffer.toString();
   }

   /**
    * Uses the same level search on adminRights, not administrationRights, so the label reflects
    * the stored value even before importSettings runs.
    */
   public String getAdminRightText() {
       int level=1;
       int rights = (adminRights!=null)? adminRights.intValue():0;
       for( ; level< accessValues.length && rights>=accessValues[level]; level++ );
       level--;
       return accessVariants[level];
   }
}
