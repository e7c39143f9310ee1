/*
 * Streams an XML export of assay configuration to a JSP writer. It writes parameter groups, plus
 * vocabularies, parameter types and common parameters fetched without a technology; then, for one
 * technology, its own vocabularies, types, parameters and file types, and every study group with
 * its assays. Elements go through three small helpers that keep a stack of open tag names, so the
 * export method only pairs each startTag with an endTag and writes attributes right after the
 * startTag they belong to. Lookups go through the UserHttpSession, while study groups and assays
 * are read with forward-only scrolls over a Hibernate stateless session. Study group and assay
 * values are read by reflection from getter names built from configured column names.
 */
package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayTypeName;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.Vocabulary;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.servlet.jsp.JspWriter;

import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.StatelessSession;

public final class XMLExportTechnologyData {
    
    /**
     * Source of every lookup and of the stateless session used for study groups and assays.
     */
    private UserHttpSession         session = null;
    /**
     * Names of elements that already received their '>' and still await a closing tag; the
     * innermost element is not on it but in prevName until a child element starts.
     */
    private Stack                   tagStack = null;
    /**
     * True while the latest start tag is still open, meaning "<name" was written without '>' so
     * attributes may still be appended to it.
     */
    private boolean                 isStarted = false;
    private JspWriter               jspOut = null;
    /**
     * Name of the tag most recently started or closed; startTag pushes it onto tagStack when a
     * child element begins inside it.
     */
    private String                  prevName;
    /**
     * Only used to reach static constants of XMLTags, which Java resolves by the declared type, so
     * the null value is never dereferenced.
     */
    private XMLTags                 xmlTags = null;

    /**
     * Starts with an empty stack and no open tag; the writer comes from the caller and is not
     * closed anywhere in this class.
     */
    public XMLExportTechnologyData(UserHttpSession httpSession, JspWriter out) {
        this.session = httpSession;
        this.jspOut = out;
        this.tagStack = new Stack();
    }

    /**
     * Begins an element on a new line and leaves it open for attributes. If a parent tag is still
     * open, it is first finished with '>' and its name pushed, so nesting follows call order:
     * startTag(A), startTag(B), endTag(), endTag() writes "<A>", "<B/>" and "</A>" on successive
     * lines.
     */
    private void startTag(String name) throws IOException {
        if (isStarted) {
            jspOut.print('>');
            tagStack.push(prevName);
        }
        jspOut.println();
        jspOut.print('<'); jspOut.print(name);
        this.prevName = name;
        isStarted = true;
    }

    /**
     * Closes the innermost element. If it is still open it had no children and becomes
     * self-closing with "/>"; otherwise the parent name is popped and written as a closing tag on
     * a new line. Calls must balance startTag calls, since an extra endTag pops an empty Stack and
     * throws EmptyStackException.
     */
    private void endTag() throws IOException {
        if (isStarted) {
            jspOut.print("/>");
            isStarted = false;
        }
        else {
            jspOut.println();
            prevName = (String) tagStack.pop();
            jspOut.print("</"); jspOut.print(prevName); jspOut.print('>');
        }
    }

    /**
     * Appends name="value" to the open start tag, with the value passed through Util.getHTMLString
     * first. It only belongs between a startTag and the next startTag or endTag; after that the
     * text would land in element content instead.
     */
    private void attribute(String name, String value) throws IOException {
        jspOut.print(' '); jspOut.print(name); jspOut.print("=\""); jspOut.print(Util.getHTMLString(value)); jspOut.print('"');        
    }

  
    
    /**
     * Writes the whole document as one AIMS_Export element. The technology may be null, which
     * exports only the sections not tied to a technology. Any failure from lookups, reflection or
     * the writer propagates out of the method, and the output written so far stays in the writer.
     */
    public void exportTechn(Technology techn) throws Exception {
        startTag(xmlTags.XAIMS_Export); 
             // The version attribute is fixed text, written the same on every export.
             attribute(xmlTags.Xversion, "1.17");
            
             // common parametergroups
             startTag(xmlTags.XParameterGroups);
             // Fetched with no technology argument; a null or empty list adds no child, so
             // ParameterGroups is written as a self-closing element, as every empty section below
             // is.
             List plist = session.getAllObjects(ParameterGroup.class);
             if (plist != null) {
                 Iterator piter = plist.iterator();
                 while (piter.hasNext()) {
                     ParameterGroup obj = (ParameterGroup) piter.next();
                     startTag(xmlTags.XGroup); attribute(xmlTags.Xname, obj.getVisibleName()); attribute(xmlTags.Xshortname, obj.getShortName());
                        attribute("comment", obj.getComment());
                        // Each of the three positions becomes the row_numb of its own empty child
                        // element, in the order assay, study group, view.
                        startTag(xmlTags.XAssayConf); attribute(xmlTags.Xrow_numb, obj.getAssayPosition().toString()); endTag();
                        startTag(xmlTags.XSGConf); attribute(xmlTags.Xrow_numb, obj.getStgrPosition().toString()); endTag();
                        startTag(xmlTags.XViewConf); attribute(xmlTags.Xrow_numb, obj.getViewPosition().toString()); endTag();
                     endTag();
                 }
             }
             endTag();

             // common vocabularies
             startTag(xmlTags.XCommonVocabularies);
             // Passing null as the technology selects the vocabularies written as
             // CommonVocabularies; the same call with techn is made later for the technology's own
             // vocabularies.
             plist = session.getAllObjectsForTechnology(Vocabulary.class, null);
             if (plist != null) {
                 Iterator piter = plist.iterator();
                 while (piter.hasNext()) {
                     Vocabulary obj = (Vocabulary) piter.next();
                     startTag(xmlTags.XVocabulary); attribute(xmlTags.Xtable, obj.getVisibleName()); 
                        attribute(xmlTags.Xname, obj.getLongName()); attribute(xmlTags.Xcomment, obj.getComment());
                        // Items pair the two lists by position: the n-th value becomes the item's
                        // name and the n-th key its seq_numb. The loop is driven by the key list,
                        // so the value list must hold at least as many entries.
                        List vlist = obj.getValueList();
                        List klist = obj.getKeyList();
                        Iterator kiter = klist.iterator();
                        Iterator viter = vlist.iterator();
                        while (kiter.hasNext()) {
                            startTag(xmlTags.XItem); attribute(xmlTags.Xname, (String) viter.next());
                                attribute(xmlTags.Xseq_numb, (String) kiter.next());
                            endTag();
                        }
                     endTag();
                 }
             }
             endTag();
             
             // common parametertypes
             startTag(xmlTags.XCommonParameterTypes);
             // Parameter types queried with a null technology; each gets the visible name of its
             // base type.
             plist = session.getAllObjectsForTechnology(ParameterType.class, null);
             if (plist != null) {
                 Iterator piter = plist.iterator();
                 while (piter.hasNext()) {
                     ParameterType obj = (ParameterType) piter.next();
                     startTag(xmlTags.XParameterType); attribute(xmlTags.Xname, obj.getVisibleName()); 
                        attribute(xmlTags.Xbasetype, AssayTypeName.getVisibleName(obj.getBaseType()));
                        // attr1, attr2 and table are written only when the display values or the
                        // vocabulary are set, while popup and comment are always written.
                        if (obj.getDisplay1() != null)
                            attribute(xmlTags.Xattr1, obj.getDisplay1().toString());
                        if (obj.getDisplay2() != null)
                            attribute(xmlTags.Xattr2, obj.getDisplay2().toString());
                        if (obj.getVocabulary() != null)
                            attribute(xmlTags.Xtable, obj.getVocabulary().getVisibleName());
                        attribute(xmlTags.Xpopup, obj.getPopupName()); attribute(xmlTags.Xcomment, obj.getComment());
                     endTag();
                 }
             }
             endTag();
             
             // commonparameters
             startTag(xmlTags.XDefaultCommonParameters);
             // Each common parameter writes up to three placement children, one each for assay,
             // study group and view.
             plist = session.getAllObjectsForTechnology(CommonParameter.class, null);
             if (plist != null) {
                 Iterator piter = plist.iterator();
                 while (piter.hasNext()) {
                     CommonParameter obj = (CommonParameter) piter.next();
                     startTag(xmlTags.XParameter); attribute(xmlTags.Xname, obj.getLongName()); 
                        attribute(xmlTags.Xshortname, obj.getVisibleName()); attribute(xmlTags.Xfilter, (obj.isShowInFilter() ? "1" : "0"));
                        attribute(xmlTags.Xcomment, obj.getComment());

                        // A placement is exported only when its column name is neither null nor
                        // empty; it then carries col_numb and a sortable flag. Booleans throughout
                        // the export are written as "1" or "0".
                        String columnName = obj.getAssayColumnName();
                        if (columnName != null && !columnName.equals("")) {
                            startTag(xmlTags.XAssayConf); attribute(xmlTags.Xcolumn, columnName);
                              attribute(xmlTags.Xcol_numb, obj.getAssayViewColumnNumber().toString());
                              attribute(xmlTags.Xsortable, (obj.isAssaySortable() ? "1" : "0"));
                            endTag();
                        }

                        columnName = obj.getStgrColumnName();
                        if (columnName != null && !columnName.equals("")) {
                            startTag(xmlTags.XSGConf); attribute(xmlTags.Xcolumn, columnName);
                              attribute(xmlTags.Xcol_numb, obj.getStgrViewColumnNumber().toString());
                              attribute(xmlTags.Xsortable, (obj.isStgrSortable() ? "1" : "0"));
                            endTag();
                        }

                        columnName = obj.getViewColumnName();
                        if (columnName != null && !columnName.equals("")) {
                            startTag(xmlTags.XViewConf); attribute(xmlTags.Xcolumn, columnName);
                              attribute(xmlTags.Xcol_numb, obj.getViewViewColumnNumber().toString());
                              attribute(xmlTags.Xsortable, (obj.isViewSortable() ? "1" : "0"));
                            endTag();
                        }
                     endTag();
                 }
             }
             endTag();
        
             // Without a technology the export stops after the common parameters, and AIMS_Export
             // closes right away.
             if (techn != null) {
                 // technology
                 startTag(xmlTags.XTechnology); attribute(xmlTags.Xname, techn.getVisibleName()); attribute(xmlTags.Xprefix, techn.getIdPrefix());
                    attribute(xmlTags.Xftp, techn.getVisibleFtpDirectory());
                    attribute(xmlTags.Xpublic, (techn.isPublic() ? "1" : "0"));
                    // A missing view level is exported as "0": null gives view_level="0", while 3
                    // gives "3".
                    Integer showViewLevels = techn.getShowViewLevelsX();
                    attribute(xmlTags.XviewLevel, showViewLevels != null ? showViewLevels.toString() : "0");
                    attribute(xmlTags.Xcomment, techn.getComment());

                    // vocabularies
                    startTag(xmlTags.XVocabularies);
                    // Same key/value Item pairing as for the common vocabularies, limited to this
                    // technology.
                    plist = session.getAllObjectsForTechnology(Vocabulary.class, techn);
                    if (plist != null) {
                        Iterator piter = plist.iterator();
                        while (piter.hasNext()) {
                            Vocabulary obj = (Vocabulary) piter.next();
                            startTag(xmlTags.XVocabulary); attribute(xmlTags.Xtable, obj.getVisibleName()); 
                               attribute(xmlTags.Xname, obj.getLongName()); attribute(xmlTags.Xcomment, obj.getComment());
                               List vlist = obj.getValueList();
                               List klist = obj.getKeyList();
                               Iterator kiter = klist.iterator();
                               Iterator viter = vlist.iterator();
                               while (kiter.hasNext()) {
                                   startTag(xmlTags.XItem); attribute(xmlTags.Xname, (String) viter.next());
                                      attribute(xmlTags.Xseq_numb, (String) kiter.next());
                                   endTag();
                               }
                            endTag();
                        }
                    }
                    endTag();
                    
                    // parametertypes
                    startTag(xmlTags.XParameterTypes);
                    // Technology-specific parameter types, written exactly like the common ones.
                    plist = session.getAllObjectsForTechnology(ParameterType.class, techn);
                    if (plist != null) {
                        Iterator piter = plist.iterator();
                        while (piter.hasNext()) {
                            ParameterType obj = (ParameterType) piter.next();
                            startTag(xmlTags.XParameterType); attribute(xmlTags.Xname, obj.getVisibleName()); 
                               attribute(xmlTags.Xbasetype, AssayTypeName.getVisibleName(obj.getBaseType()));
                               if (obj.getDisplay1() != null)
                                   attribute(xmlTags.Xattr1, obj.getDisplay1().toString());
                               if (obj.getDisplay2() != null)
                                   attribute(xmlTags.Xattr2, obj.getDisplay2().toString());
                               if (obj.getVocabulary() != null)
                                   attribute(xmlTags.Xtable, obj.getVocabulary().getVisibleName());
                               attribute(xmlTags.Xpopup, obj.getPopupName()); attribute(xmlTags.Xcomment, obj.getComment());
                            endTag();
                        }
                    }
                    endTag();
                    
                    // commonparameters
                    startTag(xmlTags.XCommonParameters);
                    // Common parameters of this technology, with the same three optional
                    // placements as the default ones above.
                    plist = session.getAllObjectsForTechnology(CommonParameter.class, techn);
                    if (plist != null) {
                        Iterator piter = plist.iterator();
                        while (piter.hasNext()) {
                            CommonParameter obj = (CommonParameter) piter.next();
                            startTag(xmlTags.XParameter); attribute(xmlTags.Xname, obj.getLongName()); 
                               attribute(xmlTags.Xshortname, obj.getVisibleName()); attribute(xmlTags.Xfilter, (obj.isShowInFilter() ? "1" : "0"));
                               attribute(xmlTags.Xcomment, obj.getComment());

                               String columnName = obj.getAssayColumnName();
                               if (columnName != null && !columnName.equals("")) {
                                   startTag(xmlTags.XAssayConf); attribute(xmlTags.Xcolumn, columnName);
                                     attribute(xmlTags.Xcol_numb, obj.getAssayViewColumnNumber().toString());
                                     attribute(xmlTags.Xsortable, (obj.isAssaySortable() ? "1" : "0"));
                                   endTag();
                               }

                               columnName = obj.getStgrColumnName();
                               if (columnName != null && !columnName.equals("")) {
                                   startTag(xmlTags.XSGConf); attribute(xmlTags.Xcolumn, columnName);
                                     attribute(xmlTags.Xcol_numb, obj.getStgrViewColumnNumber().toString());
                                     attribute(xmlTags.Xsortable, (obj.isStgrSortable() ? "1" : "0"));
                                   endTag();
                               }

                               columnName = obj.getViewColumnName();
                               if (columnName != null && !columnName.equals("")) {
                                   startTag(xmlTags.XViewConf); attribute(xmlTags.Xcolumn, columnName);
                                     attribute(xmlTags.Xcol_numb, obj.getViewViewColumnNumber().toString());
                                     attribute(xmlTags.Xsortable, (obj.isViewSortable() ? "1" : "0"));
                                   endTag();
                               }
                            endTag();
                        }
                    }
                    endTag();
       
                    // parameters
                    startTag(xmlTags.XParameters);
                    // Parameters also carry their group, type and required flag, naming group and
                    // type by their visible names.
                    plist = session.getAllObjectsForTechnology(Parameter.class, techn);
                    if (plist != null) {
                        Iterator piter = plist.iterator();
                        while (piter.hasNext()) {
                            Parameter obj = (Parameter) piter.next();
                            startTag(xmlTags.XParameter); attribute(xmlTags.Xname, obj.getLongName()); 
                               attribute(xmlTags.Xshortname, obj.getVisibleName()); attribute(xmlTags.Xgroup, obj.getParameterGroup().getVisibleName());
                               attribute(xmlTags.Xtype, obj.getParameterType().getVisibleName()); attribute(xmlTags.Xfilter, (obj.isShowInFilter() ? "1" : "0"));
                               attribute(xmlTags.Xrequired, (obj.isRequired() ? "1" : "0")); attribute(xmlTags.Xcomment, obj.getComment());

                               // Unlike common parameters, each placement of a Parameter also
                               // carries its row_numb.
                               String columnName = obj.getAssayColumnName();
                               if (columnName != null && !columnName.equals("")) {
                                   startTag(xmlTags.XAssayConf); attribute(xmlTags.Xcolumn, columnName);
                                     attribute(xmlTags.Xcol_numb, obj.getAssayViewColumnNumber().toString());
                                     attribute(xmlTags.Xsortable, (obj.isAssaySortable() ? "1" : "0"));
                                     attribute(xmlTags.Xrow_numb, obj.getAssayRowNumber().toString());
                                   endTag();
                               }

                               columnName = obj.getStgrColumnName();
                               if (columnName != null && !columnName.equals("")) {
                                   startTag(xmlTags.XSGConf); attribute(xmlTags.Xcolumn, columnName);
                                     attribute(xmlTags.Xcol_numb, obj.getStgrViewColumnNumber().toString());
                                     attribute(xmlTags.Xsortable, (obj.isStgrSortable() ? "1" : "0"));
                                     attribute(xmlTags.Xrow_numb, obj.getStgrRowNumber().toString());
                                   endTag();
                               }

                               columnName = obj.getViewColumnName();
                               if (columnName != null && !columnName.equals("")) {
                                   startTag(xmlTags.XViewConf); attribute(xmlTags.Xcolumn, columnName);
                                     attribute(xmlTags.Xcol_numb, obj.getViewViewColumnNumber().toString());
                                     attribute(xmlTags.Xsortable, (obj.isViewSortable() ? "1" : "0"));
                                     attribute(xmlTags.Xrow_numb, obj.getViewRowNumber().toString());
                                   endTag();
                               }
                            endTag();
                        }
                    }
                    endTag();
        
                    // datatypes
                    startTag(xmlTags.XDataFileTypes);
                    // Data file types and protocol file types share the FileType element and
                    // differ only in their enclosing element.
                    plist = session.getAllObjectsForTechnology(DataType.class, techn);
                    if (plist != null) {
                        Iterator piter = plist.iterator();
                        while (piter.hasNext()) {
                            DataType obj = (DataType) piter.next();
                            startTag(xmlTags.XFileType); attribute(xmlTags.Xtype, obj.getVisibleName());
                               attribute(xmlTags.Xcomment, obj.getComment());
                            endTag();
                        }
                    }
                    endTag();
                    
                    // protocoltypes
                    startTag(xmlTags.XProtocolFileTypes);
                    plist = session.getAllObjectsForTechnology(ProtocolType.class, techn);
                    if (plist != null) {
                        Iterator piter = plist.iterator();
                        while (piter.hasNext()) {
                            ProtocolType obj = (ProtocolType) piter.next();
                            startTag(xmlTags.XFileType); attribute(xmlTags.Xtype, obj.getVisibleName());
                               attribute(xmlTags.Xcomment, obj.getComment());
                            endTag();
                        }
                    }
                    endTag();
                    
                    // studygroups
                    StatelessSession statelessSession = session.openStatelessSession();
                    try {
                    long technid = techn.getId();
                    
                    // The technology is matched by id, bound below as a long parameter.
                    Query studyQuery = statelessSession.createQuery("select myGroup from StudyGroup as myGroup where myGroup.technology = :technid");
                    studyQuery.setLong("technid", technid);
                    
                    startTag(xmlTags.XStudyGroups);
                    // Both sorted parameter lists are fetched once for the whole export. sgpList
                    // supplies the fields of every study group and aspList those of every assay.
                    List sgpList = session.getAllParametersSorted(technid, 1);
                    List aspList = session.getAllParametersSorted(technid, 2);
                    ScrollableResults studys = studyQuery.scroll(ScrollMode.FORWARD_ONLY);
                    while (studys.next()) {
                        // The study's attributes (its name plus one per filled field) must come
                        // before startTag(XAssays), which closes this start tag.
                        startTag(xmlTags.Xstudy);                    
                        StudyGroup myGroup = (StudyGroup) studys.get(0);
                        attribute(xmlTags.Xname, myGroup.getVisibleName());            
                        
                        Iterator sgpIterator = sgpList.iterator();
                        while (sgpIterator.hasNext()) {
                            Parameter param = (Parameter) sgpIterator.next();
                            // The configured field name drives reflection: a name F calls
                            // StudyGroup.getF(), and the result is cast to String. Each configured
                            // field therefore needs a public no-argument getter returning a
                            // String, or getMethod or the cast throws.
                            String fieldName = param.getStgrColumnNameF();
                            if (fieldName != null && !fieldName.equals("")) {
                                Method getter = StudyGroup.class.getMethod("get" + fieldName, null);
                                String value = (String) getter.invoke(myGroup, null);
                                if (value != null && !value.equals("")) {
                                    ParameterType paramType = param.getParameterType();
                                    int baseType = paramType.getBaseType();
                                    // base type 4: value is a vocabulary key
                                    if (baseType == AssayTypeName.TABLE) {
                                        Vocabulary vocab = paramType.getVocabulary();
                                        if (vocab != null) value = vocab.getValueById(value);
                                    }
                                    // The attribute is named after the field itself, and null or
                                    // empty values are left out, so studies can carry different
                                    // sets of attributes.
                                    attribute(fieldName, value);
                                }
                            }
                        }
                        
                        // Assays are queried once per study group, filtered by both technology id
                        // and group id, and are written inside that study's element.
                        long groupid = myGroup.getId();
                        Query assayQuery = statelessSession.createQuery("select myAssay from Assay as myAssay where myAssay.technology = :technid and myAssay.studyGroup = :groupid ");
                        assayQuery.setLong("technid", technid);
                        assayQuery.setLong("groupid", groupid);
                       
                        startTag(xmlTags.XAssays);
                        // A new forward-only scroll is opened for each study while the study
                        // scroll stays open on the same stateless session.
                        ScrollableResults assays = assayQuery.scroll(ScrollMode.FORWARD_ONLY);
                        while (assays.next()) {
                            startTag(xmlTags.Xassay);
                            Assay myAssay = (Assay) assays.get(0);
                            attribute(xmlTags.Xname, myAssay.getVisibleName());
                            Iterator aspIterator = aspList.iterator();
                            while (aspIterator.hasNext()) {
                                Parameter param = (Parameter) aspIterator.next();
                                // Same reflective lookup as for studies, against Assay getters and
                                // the assay column names from aspList.
                                String fieldName = param.getAssayColumnNameF();
                                if (fieldName != null && !fieldName.equals("")) {
                                    Method getter = Assay.class.getMethod("get" + fieldName, null);
                                    String value = (String) getter.invoke(myAssay, null);
                                    if (value != null && !value.equals("")) {
                                        ParameterType paramType = param.getParameterType();
                                        int baseType = paramType.getBaseType();
                                        // base type 4: value is a vocabulary key
                                        if (baseType == AssayTypeName.TABLE) {
                                            Vocabulary vocab = paramType.getVocabulary();
                                            if (vocab != null) value = vocab.getValueById(value);
                                        }
                                        attribute(fieldName, value);
                                    }
                                }
                            }                             
                            endTag();
                        }
                        // The assay scroll for this study is closed before the next study row is
                        // read.
                        assays.close();
                        
                        // Closes Assays, which self-closes when the group had no assays.
                        endTag();
                        
                        // Closes the study element.
                        endTag();
                   } 
                   studys.close();
                   // Closes StudyGroups once every study row has been read and the study scroll
                   // closed.
                   endTag();
             
                   } finally {
                   // Closed after both scrolls, also when writing or reading fails part way.
                   statelessSession.close();
                   }
                 
                 // Closes Technology after its last section.
                 endTag();
             }
             
        // Final endTag of the document, matching the AIMS_Export startTag.
        endTag();
    }

}
