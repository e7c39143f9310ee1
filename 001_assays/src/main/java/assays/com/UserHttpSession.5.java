package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.CommonParameter;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Applies create and update requests for technologies, parameter groups, parameter types,
 * parameters, common parameters and vocabularies, reading every field from the servlet request
 * parameters.
 */
public final class UserHttpSession 
{
  /**
   * Set only by updateTechnologyIdentifiers, which opens a new session on each call, overwrites
   * this field and closes the session before returning.
   */
  private Session hibSess = null;
  private Vocabulary vocab;
  /**
   * These Class objects are loaded by name on first use through the ternary in each method and
   * cached here afterwards; each stays null until its first use.
   */
  static Class commonParameterClass;
  static Class parameterClass;
  static Class parameterGroupClass;
  static Class parameterTypeClass;
  static Class technologyClass;
  static Class vocabularyClass;

  /**
   * Returns 10 when visname or idPrefix is blank after trimming, 1 when no technology matches
   * sysId, and 0 otherwise. Both parameters must be present, because trim on a missing one throws
   * NullPointerException.
   */
  public int updateTechnology(HttpServletRequest request) throws Exception
  {
    String sysId = request.getParameter( "sysId" );
	String visname = request.getParameter( "visname" ).trim();
	if ( visname.equals("") ) return 10;
	String prefix = request.getParameter( "idPrefix" ).trim();
	if ( prefix.equals("") ) return 10;
    Technology tmpObj = (Technology)getObjectById
					( 
					  ((technologyClass == null)
							?(technologyClass=class$("assays.hibernate.Technology"))
							:technologyClass),
					  sysId
					);
    if ( tmpObj != null )
	{
		// The old prefix is read before setIdPrefix overwrites it, because the identifier rewrite
		// below needs both values.
		String oldPrefix = tmpObj.getIdPrefix();
		boolean flag = !prefix.equals(oldPrefix);
		if ( flag ) tmpObj.setIdPrefix( prefix );
		tmpObj.setFtpDirectory( request.getParameter( "ftpDir" ) );
		tmpObj.setPublicX( Util.getInteger( request.getParameter( "public" ) ) );
		tmpObj.setShowViewLevelsX( Util.getInteger( request.getParameter( "showViewB" ) ) );
		boolean result = updatePersistent
        	(
         	  tmpObj,
          	  visname,
	  	request.getParameter("comment")
        	);
		// Identifiers are rewritten only when the prefix really changed and the technology itself
		// was saved, so a failed save leaves study group and assay identifiers as they were.
		if ( flag && result ) result = updateTechnologyIdentifiers(tmpObj,oldPrefix,prefix);
		return 0;
	}
	return 1;
  }

  // Replaces the technology prefix that follows the first '-' in the identifiers
  // of all study groups and assays of the given technology.
  public boolean updateTechnologyIdentifiers(Technology techn, String oldA, String newA ) throws Exception 
  {
        // Only the text right after the first '-' is compared. For example, with oldA "XY" and
        // newA "ZQ", "AB-XY123" has its '-' at index 2, so k is 3, substring(3,5) is "XY" and the
        // result is "AB-ZQ123".
        Query q = null;
        int oldL = oldA.length();
        newA.length();
        int k;
        // Study groups and assays are changed in one transaction. Any exception rolls back every
        // identifier change made so far and is then rethrown.
        Transaction tx = null;
	try 
	{
	   hibSess = WebappConfig.getAssaySessionFactory().openSession();
	   tx = hibSess.beginTransaction();
	   // Selects every study group of the given technology, matched on the technology's id.
	   q = hibSess.
	       createQuery
	       (
	          "select myStgr"
	         +" from StudyGroup as myStgr"
	         +" where myStgr.technology = '"+techn.getId().toString()+"'"
	       );
            List groups = q.list();
            Iterator groupIterator = groups.iterator();
	    while ( groupIterator.hasNext() )
	    { 
                StudyGroup stgr = (StudyGroup)groupIterator.next();
                String genId = stgr.getIdentifString();
		k = genId.indexOf('-')+1;
		// k>1 skips identifiers that have no '-' (k is 0) or start with '-' (k is 1). The length
		// check keeps substring inside the string when the tail is shorter than oldA.
		if ( k>1 && k+oldL <= genId.length() 
		  && genId.substring(k,k+oldL).equals(oldA) ) 
		{ 
		    genId = genId.substring(0,k)+newA+genId.substring(k+oldL);
		    stgr.setIdentifString(genId);
		    hibSess.update(stgr);
		}
	    }
	    groups = null;
	    // Same match and replacement as for study groups, applied to the assays of the technology.
	    q = hibSess.
	        createQuery
	        (
	          "select myAssay"
	         +" from Assay as myAssay"
	         +" where myAssay.technology = '"+techn.getId().toString()+"'"
	        );
            List assays = q.list();
            Iterator assayIterator = assays.iterator();
            while ( assayIterator.hasNext() ) 
            {
                Assay assay = (Assay)assayIterator.next();
                String genId = assay.getIdentifString();
		k = genId.indexOf('-')+1;
		if ( k>1 && k+oldL <= genId.length() 
		  && genId.substring(k,k+oldL).equals(oldA) ) 
		{ 
		    genId = genId.substring(0,k)+newA+genId.substring(k+oldL);
		    assay.setIdentifString(genId);
		    hibSess.update(assay);
		}
	    }
	    assays = null;
            // Commits only after both loops have finished, so study groups and assays never end up
            // with different prefixes.
            tx.commit();
        } 
	catch (Exception e) 
	{
        	if ( tx != null ) tx.rollback();
            	throw e;
        } 
	finally 
        {
            hibSess.close();
        }
	return true;
  }

  /**
   * Returns false when visname is missing or blank; otherwise returns what addPersistent reports.
   * The shortname and the three positions are taken as sent, with the positions converted by
   * Util.getInteger.
   */
  public boolean addParameterGroup(HttpServletRequest request) throws Exception
  {
     String visname = request.getParameter( "visname" );
     String shortname = request.getParameter( "shortname" );
     String assayPosition = request.getParameter( "assayPosition" ); 
     String stgrPosition = request.getParameter( "stgrPosition" ); 
     String viewPosition = request.getParameter( "viewPosition" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterGroup tmpObj = (ParameterGroup)((parameterGroupClass == null)
                         ?(parameterGroupClass=class$("assays.hibernate.ParameterGroup"))
			 :parameterGroupClass).newInstance();
     tmpObj.setShortName( shortname );
     tmpObj.setAssayPosition( Util.getInteger( assayPosition ) );
     tmpObj.setStgrPosition( Util.getInteger( stgrPosition ) );
     tmpObj.setViewPosition( Util.getInteger( viewPosition ) );
     return addPersistent
     	(
      	  tmpObj,
      	  visname,
	  request.getParameter("comment")
     	);
  }

  /**
   * Returns false when visname is missing or blank or when no group matches sysId. shortname and
   * the positions are always overwritten, so a field left out of the request replaces the stored
   * value with what it maps to.
   */
  public boolean updateParameterGroup(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String visname = request.getParameter( "visname" );
     String shortname = request.getParameter( "shortname" );
     String assayPosition = request.getParameter( "assayPosition" ); 
     String stgrPosition = request.getParameter( "stgrPosition" ); 
     String viewPosition = request.getParameter( "viewPosition" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterGroup tmpObj = (ParameterGroup)getObjectById
                                             ( 
			  			       ((parameterGroupClass == null)
					  	            ?(parameterGroupClass=class$("assays.hibernate.ParameterGroup"))
			 	                            :parameterGroupClass),
						       sysId
						     );
     if ( tmpObj != null )
     {
     	tmpObj.setShortName( shortname );
     	tmpObj.setAssayPosition( Util.getInteger( assayPosition ) );
     	tmpObj.setStgrPosition( Util.getInteger( stgrPosition ) );
     	tmpObj.setViewPosition( Util.getInteger( viewPosition ) );
     	return updatePersistent
     	   (
      	     tmpObj,
      	     visname,
	     request.getParameter("comment")
     	   );
     }
     return false;
  }

  /**
   * Creates a parameter type bound to the given technology. Returns false when visname is missing
   * or blank; otherwise returns what addPersistent reports.
   */
  public boolean addParameterType(HttpServletRequest request, Technology techn) throws Exception
  {
     String visname = request.getParameter( "visname" );
     String typeId = request.getParameter( "type" ); 
     String display1 = request.getParameter( "display1" ); 
     String display2 = request.getParameter( "display2" ); 
     String refTable = request.getParameter( "refTable" ); 
     String popupName = request.getParameter( "popup" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterType tmpObj = (ParameterType)((parameterTypeClass == null)
                          ?(parameterTypeClass=class$("assays.hibernate.ParameterType"))
			  :parameterTypeClass).newInstance();
     // type must be a decimal integer. A missing or non-numeric value throws NumberFormatException
     // here, after the visname check has already passed.
     Integer ptn = new Integer(typeId);
     tmpObj.setTechnology( techn );
     tmpObj.setBaseType( ptn ); 
     tmpObj.setDisplay1( Util.getInteger( display1 ) );
     tmpObj.setDisplay2( Util.getInteger( display2 ) );
     // refTable holds the id of the vocabulary to attach, looked up the same way as the other
     // objects.
     Vocabulary vocab = (Vocabulary)getObjectById
                                        ( 
			  		     ((vocabularyClass == null)
					  	     ?(vocabularyClass=class$("assays.hibernate.Vocabulary"))
			 	                     :vocabularyClass),
						     refTable
						);
     tmpObj.setVocabulary( vocab );
     tmpObj.setPopupName( popupName );
     return addPersistent
     	      (
	        tmpObj,
      	        visname,
	        request.getParameter("comment")
	      );
  }

  /**
   * Returns false when visname is missing or blank or when no type matches sysId. type is parsed
   * only after the object is found, and a non-numeric value throws NumberFormatException.
   */
  public boolean updateParameterType(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String typeId = request.getParameter( "type" ); 
     String visname = request.getParameter( "visname" );
     String display1 = request.getParameter( "display1" ); 
     String display2 = request.getParameter( "display2" ); 
     String refTable = request.getParameter( "refTable" ); 
     String popupName = request.getParameter( "popup" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterType tmpObj = (ParameterType)getObjectById
                                             ( 
			  			       ((parameterTypeClass == null)
	                                                    ?(parameterTypeClass=class$("assays.hibernate.ParameterType"))
                   				            :parameterTypeClass),
                   				       sysId
                 			             );
     if ( tmpObj != null )
     {
     	Integer ptn = new Integer(typeId);
     	tmpObj.setBaseType( ptn );
     	tmpObj.setDisplay1( Util.getInteger( display1 ) );
     	tmpObj.setDisplay2( Util.getInteger( display2 ) );
     	Vocabulary vocab = (Vocabulary)getObjectById
                                            ( 
			  		       ((vocabularyClass == null)
					               ?(vocabularyClass=class$("assays.hibernate.Vocabulary"))
			 	                       :vocabularyClass),
						       refTable
						    );
     	tmpObj.setVocabulary(vocab);
     	tmpObj.setPopupName( popupName );
     	return updatePersistent
     	   (
      	     tmpObj,
      	     visname,
	     request.getParameter("comment")
     	   );
     }
     return false;
  }

  /**
   * Returns 10 when longname is blank, 0 once the new parameter has been handed to addPersistent,
   * and 1 otherwise. longname, visname and uploadname must be present, because each one is
   * trimmed.
   */
  public int addParameter(HttpServletRequest request, Technology techn) throws Exception
  {
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     // A blank visname or uploadname falls back to longname, so both always end up with a value.
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String groupId = request.getParameter( "group" ); 
     String typeId = request.getParameter( "type" ); 
     String required = request.getParameter( "required" ); 
     String showInr = request.getParameter( "rpshow" );
     Parameter tmpObj = (Parameter)(((parameterClass == null)
                                      ?(parameterClass=class$("assays.hibernate.Parameter"))
			              :parameterClass)).newInstance();
     if ( tmpObj != null ) 
     {
         tmpObj.setTechnology(techn);
     	 // The group and type are looked up by the ids in the group and type fields, and the
     	 // results are stored as they come back.
     	 ParameterGroup group = (ParameterGroup)getObjectById
                                                  ( 
			  			          ((parameterGroupClass == null)
					  	               ?(parameterGroupClass=class$("assays.hibernate.ParameterGroup"))
			 	                               :parameterGroupClass),
						          groupId
						        );
     	 tmpObj.setParameterGroup(group);
     	 ParameterType type = (ParameterType)getObjectById
                                               ( 
			  			       ((parameterTypeClass == null)
					  		        ?(parameterTypeClass=class$("assays.hibernate.ParameterType"))
			 	                                :parameterTypeClass),
						        typeId
						       );
     	 tmpObj.setParameterType(type);
     	 tmpObj.setLongName( longname );
     	 tmpObj.setUploadName( uploadname );
     	 // For a new parameter the column names are stored even when absent. The update methods
     	 // keep the stored name in that case.
     	 String ascolname = request.getParameter( "ascolname" ); 
     	 tmpObj.setAssayColumnName( ascolname );
     	 String sgcolname = request.getParameter( "sgcolname" );
     	 tmpObj.setStgrColumnName( sgcolname );
     	 String v1colname = request.getParameter( "v1colname" ); 
     	 tmpObj.setViewColumnName( v1colname );
     	 tmpObj.setRequiredX( Util.getInteger( required ) );
     	 String ascolnum = request.getParameter( "ascolnum" ); 
     	 tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	 String assort = request.getParameter( "assort" ); 
     	 tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	 String sgcolnum = request.getParameter( "sgcolnum" ); 
     	 tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	 String sgsort = request.getParameter( "sgsort" ); 
     	 tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	 String v1colnum = request.getParameter( "v1colnum" ); 
     	 tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	 String v1sort = request.getParameter( "v1sort" ); 
     	 tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	 String asrownum = request.getParameter( "asrownum" ); 
     	 tmpObj.setAssayRowNumber( Util.getInteger( asrownum ) );
     	 String sgrownum = request.getParameter( "sgrownum" ); 
     	 tmpObj.setStgrRowNumber( Util.getInteger( sgrownum ) );
     	 String v1rownum = request.getParameter( "v1rownum" ); 
     	 tmpObj.setViewRowNumber( Util.getInteger( v1rownum ) );
     	 tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	 addPersistent
	    	(
	    	  tmpObj,
      	    	  visname,
	    	  request.getParameter("comment")
		);
     	 return 0;
     }
     return 1;
  }

  /**
   * Returns 10 when longname is blank, 1 when no parameter matches sysId, and 0 once
   * updatePersistent has been called. Blank visname and uploadname fall back to longname, as in
   * addParameter.
   */
  public int updateParameter(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String groupId = request.getParameter( "group" ); 
     String typeId = request.getParameter( "type" ); 
     String required = request.getParameter( "required" ); 
     String showInr = request.getParameter( "rpshow" );
     Parameter tmpObj = (Parameter)getObjectById
                                     ( 
			  	               ((parameterClass == null)
	                                          ?(parameterClass=class$("assays.hibernate.Parameter"))
                   				  :parameterClass),
                   				 sysId
                 			       );
     if ( tmpObj != null )
     {
     	ParameterGroup group = (ParameterGroup)getObjectById
                                                  ( 
			  			          ((parameterGroupClass == null)
					  	               ?(parameterGroupClass=class$("assays.hibernate.ParameterGroup"))
			 	                               :parameterGroupClass),
						          groupId
						        );
	tmpObj.setParameterGroup(group);
     	ParameterType type = (ParameterType)getObjectById
                                               ( 
			  			       ((parameterTypeClass == null)
					  		        ?(parameterTypeClass=class$("assays.hibernate.ParameterType"))
			 	                                :parameterTypeClass),
						        typeId
						       );
    	tmpObj.setParameterType(type);
     	tmpObj.setLongName( longname );
     	tmpObj.setUploadName( uploadname );
     	String ascolname = request.getParameter( "ascolname" ); 
	// A column-name field left out of the request keeps the stored name. The numeric and flag
	// fields below are always overwritten.
	if ( ascolname != null ) tmpObj.setAssayColumnName( ascolname );
     	String sgcolname = request.getParameter( "sgcolname" );
	if ( sgcolname != null ) tmpObj.setStgrColumnName( sgcolname );
     	String v1colname = request.getParameter( "v1colname" ); 
	if ( v1colname != null ) tmpObj.setViewColumnName( v1colname );
     	tmpObj.setRequiredX( Util.getInteger( required ) );
     	String ascolnum = request.getParameter( "ascolnum" ); 
     	tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	String assort = request.getParameter( "assort" ); 
     	tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	String sgcolnum = request.getParameter( "sgcolnum" ); 
     	tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	String sgsort = request.getParameter( "sgsort" ); 
     	tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	String v1colnum = request.getParameter( "v1colnum" ); 
     	tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	String v1sort = request.getParameter( "v1sort" ); 
     	tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	String asrownum = request.getParameter( "asrownum" ); 
     	tmpObj.setAssayRowNumber( Util.getInteger( asrownum ) );
     	String sgrownum = request.getParameter( "sgrownum" ); 
     	tmpObj.setStgrRowNumber( Util.getInteger( sgrownum ) );
     	String v1rownum = request.getParameter( "v1rownum" ); 
     	tmpObj.setViewRowNumber( Util.getInteger( v1rownum ) );
     	tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	updatePersistent
	   (
	     tmpObj,
      	     visname,
	     request.getParameter("comment")
 	   );
     	return 0;
     }
     return 1;
  }

  /**
   * Like addParameter but without group, type, required flag or row numbers. Column names absent
   * from the request are left unset. Returns 10 when longname is blank and 0 once addPersistent
   * has been called.
   */
  public int addCommonParameter(HttpServletRequest request, Technology techn) throws Exception
  {
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String showInr = request.getParameter( "rpshow" );
     CommonParameter tmpObj = (CommonParameter)(((commonParameterClass == null)
                                     ?(commonParameterClass=class$("assays.hibernate.CommonParameter"))
			             :commonParameterClass)).newInstance();
     if ( tmpObj != null ) 
     {
         tmpObj.setTechnology(techn);
     	 tmpObj.setLongName( longname );
     	 tmpObj.setUploadName( uploadname );
     	 String ascolname = request.getParameter( "ascolname" ); 
     	 if ( ascolname != null ) tmpObj.setAssayColumnName( ascolname );
     	 String sgcolname = request.getParameter( "sgcolname" );
     	 if ( sgcolname != null ) tmpObj.setStgrColumnName( sgcolname );
     	 String v1colname = request.getParameter( "v1colname" ); 
     	 if ( v1colname != null ) tmpObj.setViewColumnName( v1colname );
     	 String ascolnum = request.getParameter( "ascolnum" ); 
     	 tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	 String assort = request.getParameter( "assort" ); 
     	 tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	 String sgcolnum = request.getParameter( "sgcolnum" ); 
     	 tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	 String sgsort = request.getParameter( "sgsort" ); 
     	 tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	 String v1colnum = request.getParameter( "v1colnum" ); 
     	 tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	 String v1sort = request.getParameter( "v1sort" ); 
     	 tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	 tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	 addPersistent
	    	(
	    	  tmpObj,
      	    	  visname,
	    	  request.getParameter("comment")
		);
     	 return 0;
     }
     return 1;
  }

  /**
   * Returns 10 when longname is blank, 1 when no common parameter matches sysId, and 0 once
   * updatePersistent has been called. Absent column names keep their stored values.
   */
  public int updateCommonParameter(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String showInr = request.getParameter( "rpshow" );
     CommonParameter tmpObj = (CommonParameter)getObjectById
                                     ( 
			  	               ((commonParameterClass == null)
	                                          ?(commonParameterClass=class$("assays.hibernate.CommonParameter"))
                   				  :commonParameterClass),
                   				 sysId
                 			       );
     if ( tmpObj != null )
     {
     	 tmpObj.setLongName( longname );
     	 tmpObj.setUploadName( uploadname );
     	 String ascolname = request.getParameter( "ascolname" ); 
	 if ( ascolname != null ) tmpObj.setAssayColumnName( ascolname );
     	 String sgcolname = request.getParameter( "sgcolname" );
	 if ( sgcolname != null ) tmpObj.setStgrColumnName( sgcolname );
     	 String v1colname = request.getParameter( "v1colname" ); 
	 if ( v1colname != null ) tmpObj.setViewColumnName( v1colname );
     	 String ascolnum = request.getParameter( "ascolnum" ); 
     	 tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	 String assort = request.getParameter( "assort" ); 
     	 tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	 String sgcolnum = request.getParameter( "sgcolnum" ); 
     	 tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	 String sgsort = request.getParameter( "sgsort" ); 
     	 tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	 String v1colnum = request.getParameter( "v1colnum" ); 
     	 tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	 String v1sort = request.getParameter( "v1sort" ); 
     	 tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	 tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	updatePersistent
	   (
	     tmpObj,
      	     visname,
	     request.getParameter("comment")
 	   );
     	return 0;
     }
     return 1;
  }

  /**
   * Creates a vocabulary owned by the given technology. Returns false when visname is missing or
   * blank; otherwise returns what addPersistent reports.
   */
  public boolean addVocabulary(HttpServletRequest request, Technology techn) throws Exception
  {
     String visname = request.getParameter( "visname" ); 
     String longname = request.getParameter( "longname" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     Vocabulary tmpObj = (Vocabulary)((vocabularyClass == null)
                             ?(vocabularyClass=class$("assays.hibernate.Vocabulary"))
			     :vocabularyClass).newInstance();
     tmpObj.setTechnology( techn );
     tmpObj.setLongName( longname );
     return addPersistent
     	      (
	        tmpObj,
      	        visname,
	        request.getParameter("comment")
	      );
  }

  /**
   * Returns false when visname is missing or blank or when no vocabulary matches sysId. longname
   * is always overwritten, even with an absent value.
   */
  public boolean updateVocabulary(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String visname = request.getParameter( "visname" ); 
     String longname = request.getParameter( "longname" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     Vocabulary tmpObj = (Vocabulary)getObjectById
                             ( 
			  	     ((vocabularyClass == null)
                                      ?(vocabularyClass=class$("assays.hibernate.Vocabulary"))
                   		      :vocabularyClass),
                   		     sysId
                 		   );
     if ( tmpObj != null )
     {
     	tmpObj.setLongName( longname );
     	return updatePersistent
     	   (
      	     tmpObj,
      	     visname,
	     request.getParameter("comment")
     	   );
     }
     return false;
  }

  /**
   * Returns the comment unchanged, even when it is too long. A comment of more than 4000
   * characters is also flagged through setInvalidFields with code 13.
   */
  private String getComment(RequestParser request)
  {
    String value = request.getParameter("comment");
    if (value != null)
    {
      if (value.length() > 4000)
        setInvalidFields("comment", 13);
    }
    return value;
  }
}
