/*
 * Produces a tab-delimited export of views, study groups or assays from the user session, one
 * header line and then one line per object. getHeader must run first: it picks the level and loads
 * the object list, the column types and the index array into fields. iterator() then restarts the
 * traversal over that list, and each next() formats one row from the shared column setup. Rows the
 * user lacks rights for come back as null, and failures come back as the text "error".
 */
package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayVocabulName;
import assays.hibernate.StudyGroup;
import assays.hibernate.TempMetaData;
import assays.hibernate.Vocabulary;

import java.util.Iterator;
import java.util.List;

/**
 * Class is designed to provide output for tab delimited table of objects.
 */
public final class DataExport implements Iterator {
    
    /** user session providing data and metadata */
    private UserHttpSession session;
    
    /** iterator for main objects of a table */
    private Iterator objIterator;
    
    /** parameter indices in AssayPersistent arrays */
    private byte valueIndexArray[];
    
    /** column number in a table */
    private int colCount;
    
    /** column parameter array containing type information */
    private TempMetaData typeArray[];
    
    /** table elements */
    private List objList;

    /** true if it was an arbitrary list of assays typed in resulting list */
    private boolean isAssayBatch=false;
    
    /** true if it was an arbitrary list of groups typed in resulting list */
    private boolean isStudyBatch=false;
    
    /** views-level, group-level or assay-level */
    private int level;
 
    /** Creates a new instance of DataExport */
    public DataExport(UserHttpSession tmpHttpSessObj) {
        session=tmpHttpSessObj;
    }
    
    /**
     * gets the header from a technology with prepared filtering 
     * @param selectName follows parameter of JSP
     */
    public String getHeader(String selectName) {
        
        // Any other name returns null and leaves the fields unset, so iteration would then fail.
        if( selectName.equals("groups"))
            return getGroupHeader();
        else if( selectName.equals("assays"))
            return getAssayHeader();
        else if( selectName.equals("views"))
            return getViewHeader();
        else
            return null;
    }
    
    private String getViewHeader() {
        
        try {
            // Level 0 makes next() treat list entries as views with fixed rights.
            level=0;
            // The view batch flag is kept in isStudyBatch, and a batch takes its list from the
            // study batch array.
            isStudyBatch = session.isViewBatch();
            StringBuffer buffer=new StringBuffer();
            MetadataManager mdm = session.getMetadataManager();
            Long technId = session.getCurrentTechnologyId();
            if( isStudyBatch ) {
                objList=session.getStudyBatchArray();
            } else {
                objList=session.getAllViews(technId, -1);
            }
            
            // typeArray and valueIndexArray are parallel per column, and colCount comes from
            // typeArray.
            typeArray=mdm.getStudyViewParameterArray();
            
            colCount=typeArray.length;
            valueIndexArray=mdm.getStudyViewIndexArray();
            
            for( int i=0; i< colCount; i++ ) {
                if (i>0) buffer.append("\t");
                TempMetaData type= typeArray[i];
                
                // Every column header starts with the Top-level prefix for the session's top
                // number.
                buffer.append(AssayVocabulName.getTopPrefix(session.getTopNum()));
                // Value numbers above 10 give "<prefix><group long name>.<upload name>"; otherwise
                // a known header name replaces the upload name, and continue skips it.
                if( type.getValueNumber() > 10 ) {
                    buffer.append(type.getGroupLongName()).append(".");
                } else {
                    String name=mdm.getParameterHeaderName(type.getValueNumber());
                    if( name != null ) {
                        buffer.append(name); continue;
                    }
                }
                buffer.append(type.getUploadName());
            }
            return buffer.toString();
            
        } catch( Exception ex ) {
            // Any failure yields a null header; fields set before the failure remain.
            return null;
        }
        
    }
    
    private String getGroupHeader() {
        
        try {
            // Level 1 makes next() resolve each entry as a StudyGroup and check its granted
            // rights.
            level=1;
            isStudyBatch = session.isStudyBatch();
            StringBuffer buffer=new StringBuffer();
            MetadataManager mdm = session.getMetadataManager();
            Long technId = session.getCurrentTechnologyId();
            if( isStudyBatch ) {
                objList=session.getStudyBatchArray();
            } else {
                objList=session.getAllGroups(technId, null, -1);
            }
            
            typeArray=mdm.getStudyGroupParameterArray();
            
            colCount=typeArray.length;
            valueIndexArray=mdm.getStudyGroupIndexArray();
            
            for( int i=0; i< colCount; i++ ) {
                if (i>0) buffer.append("\t");
                TempMetaData type= typeArray[i];
                
                buffer.append(AssayVocabulName.getMiddlePrefix());
                if( type.getValueNumber() > 10 ) {
                    buffer.append(type.getGroupLongName()).append(".");
                } else {
                    String name=mdm.getParameterHeaderName(type.getValueNumber());
                    if( name != null ) {
                        buffer.append(name); continue;
                    }
                }
                buffer.append(type.getUploadName());
            }
            return buffer.toString();
            
        } catch( Exception ex ) {
            return null;
        }
        
    }
    
    private String getAssayHeader() {
        
        try {
            // Level 2 makes next() resolve each entry as an Assay, with rights taken from its
            // study group.
            level=2;
            isAssayBatch = session.isAssayBatch();
            StringBuffer buffer=new StringBuffer();
            MetadataManager mdm = session.getMetadataManager();
            ViewAssayManager vam = session.getViewAssayManager();
            
            Long technId = session.getCurrentTechnologyId();
            // Non-batch assay lists are limited to the group chosen in the view assay manager.
            Long groupId = vam.getAssayGroupId();
            
            if( isAssayBatch ) {
                objList=session.getAssayBatchArray();
            } else {
                objList=session.getAllAssays(technId, groupId, -1);
            }
            
            typeArray=mdm.getAssayParameterArray();
            
            colCount=typeArray.length;
            valueIndexArray=mdm.getAssayIndexArray();
            
            for( int i=0; i< colCount; i++ ) {
                if (i>0) buffer.append("\t");
                TempMetaData type= typeArray[i];
                
                buffer.append(AssayVocabulName.getBottomPrefix());
                if( type.getValueNumber() > 10 ) {
                    buffer.append(type.getGroupLongName()).append(".");
                } else {
                    String name=mdm.getParameterHeaderName(type.getValueNumber());
                    if( name != null ) {
                        buffer.append(name); continue;
                    }
                }
                buffer.append(type.getUploadName());
            }
            return buffer.toString();
            
        } catch( Exception ex ) {
            return null;
        }
        
    }
    
    /**
     * Returns this object, so only one traversal is active at a time, and calling it again
     * restarts from the list start.
     */
    public Iterator iterator() {
        objIterator=objList.iterator();
        return this;
    }
    
    public boolean hasNext() {
        
        return objIterator.hasNext();
    }
    
    /**
     * Builds one row in the column order of the header from getHeader.
     */
    public Object next() {
        
        AssayPersistent obj=null;
        int myRights=0;
        StringBuffer buffer = new StringBuffer();
        try {
            if( level==0 ) {
                // Views get fixed rights of 3000, which always pass the 1000 threshold.
                myRights=3000;
                obj= (AssayPersistent)objIterator.next();
            } else if( level==1 ) {
                
                
                // A batch list holds String ids that are loaded here; otherwise the list holds the
                // objects themselves.
                StudyGroup stgr = (isStudyBatch) ?  (StudyGroup)session.getObjectById(
                        StudyGroup.class,
                        (String)objIterator.next()) :
                    (StudyGroup)objIterator.next();
                
                myRights=session.getGrantedRights(stgr);
                obj=stgr;
            } else if( level==2 ) {
                
                Assay assay =(isAssayBatch) ?
                    (Assay)session.getObjectById(Assay.class
                    ,(String)objIterator.next()) :
                   (Assay)objIterator.next();
                
                myRights=session.getGrantedRights(assay.getStudyGroup());
                obj=assay;
            }
            // Rows below 1000 rights, and any level other than 0 to 2 (rights stay 0), return null
            // instead of text.
            if( myRights < 1000 ) return null;
            
            // values[i] lines up with typeArray[i] through valueIndexArray.
            String values[] = obj.getValueArrayForExport(valueIndexArray, colCount);
            for( int i=0; i< colCount; i++ ) {
                if (i>0) buffer.append("\t");
                
                TempMetaData type=typeArray[i];
                String value=values[i];
                
                // base type 4: vocabulary, 6: date
                if( type.getBaseType() == AssayTypeName.TABLE ) {
                    // Table columns store an id, which is mapped to its vocabulary value; if the
                    // vocabulary is not found, the raw id is kept.
                    Vocabulary vocab=(Vocabulary)session.getObjectById(
                            Vocabulary.class,
                            type.getVocabularyId());
                    if(vocab != null) {
                        value=vocab.getValueById(value);
                    }
                } else if( type.getBaseType() == AssayTypeName.DATETIME ) {
                    // Date columns are formatted using the column's attribute1.
                    value=Util.getDateStringForExport(value, type.getAttribute1());
                }
                
                // Null and "&nbsp;" become empty cells, so every row keeps the same number of
                // tabs.
                buffer.append( (null != value && !value.equals("&nbsp;")) ? value : "" );
            }
            return buffer.toString();
            
        } catch (Exception ex) {
            
            // Any exception during the row returns the literal "error" rather than ending the
            // iteration.
            return "error";
            
        }
        
    }
    
    /**
     * Removal does nothing; the underlying list is never changed.
     */
    public void remove() {
    }
}
