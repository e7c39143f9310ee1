/*
 * Streams the assay system's reference setup as nested XML straight to a JSP writer. It first
 * writes the parameter groups, vocabularies, parameter types and default common parameters shared
 * by all technologies. When a technology is given, it then writes that technology's own
 * vocabularies, parameter types, parameters and file types. exportTechn drives the whole document,
 * reading each list from the user session and emitting every element through startTag, attribute
 * and endTag. Those helpers share an open-tag flag, the last tag name and a stack of parent names,
 * so every startTag needs exactly one matching endTag. Attributes may only follow a startTag
 * before any child is started.
 */
package assays.com;

import assays.hibernate.AssayTypeName;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.Technology;
import assays.hibernate.Vocabulary;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.servlet.jsp.JspWriter;

/**
 *
 * XML exporter default technology and default common parameters and technology
 */
public final class XMLExport {
    /**
     * Source of every list written by exportTechn; it is queried once per section.
     */
    private UserHttpSession session;
    /**
     * Names of elements whose start tag was already closed with '>' because a child was started;
     * endTag pops from here to write the matching close tag.
     */
    private Stack tagStack;
    /**
     * True while the most recently started tag is still open as "<name ..." with no '>' yet, so
     * attributes can still be appended and endTag can self-close it.
     */
    private boolean isStarted = false;
    private JspWriter jspOut;
    /**
     * Name of the most recently started element; it is pushed onto the stack only once that
     * element gets a child.
     */
    private String prevName;
    private XMLTags xmlTags;

    /**
     * Constructor
     * @param tmpHttpSessObj
     * @param out
     */
    public XMLExport(UserHttpSession tmpHttpSessObj, JspWriter out){
        this.session = tmpHttpSessObj;
        this.jspOut = out;
        this.tagStack = new Stack();
    }

    /**
     * Opens an element. If the previous element is still open it now has a child, so its '>' is
     * written and its name is saved for the later close tag; e.g. startTag("A") then startTag("B")
     * prints "<A>", a newline and "<B", leaving A on the stack.
     */
    private void startTag(String name) throws IOException {
        if(this.isStarted){
            this.jspOut.print('>');
            this.tagStack.push(this.prevName);           
        }        
        // Each element starts on its own line, so the output begins with a line break before the
        // root tag.
        jspOut.println();
        jspOut.print('<');
        jspOut.print(name);        
        this.prevName = name;
        this.isStarted = true;
    }

    /**
     * Closes the innermost element. If it got no children it is still open and self-closes with
     * "/>" without touching the stack; otherwise the popped name gives the close tag. Continuing
     * the trace, one endTag prints "/>" for B and a second pops A and prints a newline and "</A>".
     * Empty sections therefore come out self-closed, such as "<Parameters/>".
     */
    private void endTag() throws IOException {
        if(this.isStarted) {
            jspOut.print("/>");            
            // Clearing the flag makes the next endTag close the parent from the stack instead of
            // self-closing again.
            this.isStarted = false;
        } else {
            jspOut.println();
            // With no element open the stack is empty here and Stack.pop throws, so start and end
            // calls must stay balanced.
            this.prevName = (String)this.tagStack.pop();
            jspOut.print("</");
            jspOut.print(this.prevName);
            jspOut.print('>');            
        }
    }

    /**
     * Appends name="value" to the open start tag. It only yields valid output while isStarted is
     * true, that is, right after startTag and before any child. The value passes through
     * Util.getHTMLString before being quoted.
     */
    private void attribute(String name, String value) throws IOException{        
        jspOut.print(' ');
        jspOut.print(name);
        jspOut.print("=\"");
        jspOut.print(Util.getHTMLString(value));
        jspOut.print('"');
    }

    /**
     * Writes the complete export under one AIMS_Export root. Shared items are fetched with a null
     * technology. The optional Technology element then repeats the same layout for items tied to
     * techn, so a null techn yields only the shared sections. A null list from the session leaves
     * its section as an empty self-closed element.
     */
    public void exportTechn(Technology techn) throws Exception {        
        this.startTag("AIMS_Export");
        // The format version is a fixed literal and must be set before the first child starts,
        // since that start writes the root's '>'.
        this.attribute("version", "1.17");        
        this.startTag("ParameterGroups");
        // Parameter groups are fetched without a technology filter, so they appear once, in the
        // shared part only.
        List plist = this.session.getAllObjects(ParameterGroup.class);
        if(plist != null) {
            Iterator piter = plist.iterator();
            while(piter.hasNext()) {
                ParameterGroup obj = (ParameterGroup)piter.next();
                this.startTag("Group");
                this.attribute("name",obj.getVisibleName());
                this.attribute("shortname",obj.getShortName());
                this.attribute("comment",obj.getComment());
                // The three positions are written with toString, so each must be non-null. Each of
                // these children carries only an attribute and so self-closes.
                this.startTag("AssayConf");this.attribute("row_numb",obj.getAssayPosition().toString());this.endTag();
                this.startTag("SGConf");this.attribute("row_numb",obj.getStgrPosition().toString());this.endTag();
                this.startTag("ViewConf");this.attribute("row_numb",obj.getViewPosition().toString());this.endTag();
                this.endTag();
            }
        }
        this.endTag();
        this.startTag("CommonVocabularies");
        // A null technology selects the vocabularies not tied to any technology.
        plist = this.session.getAllObjectsForTechnology(Vocabulary.class,null);
        if(plist != null) {
            Iterator piter = plist.iterator();
            while(piter.hasNext()) {
                Vocabulary obj = (Vocabulary)piter.next();                       
                this.startTag("Vocabulary");
                this.attribute("table",obj.getVisibleName());
                this.attribute("name",obj.getLongName());
                this.attribute("comment",obj.getComment());
                List vlist = obj.getValueList();
                List klist = obj.getKeyList();
                // Keys and values are paired by position and the key list drives the loop, so the
                // value list must have at least as many entries; any extra values are ignored.
                Iterator kiter = klist.iterator();
                Iterator viter = vlist.iterator();
                while(kiter.hasNext()){
                    this.startTag("Item");
                    // The value becomes the item name and the key its sequence number; both are
                    // cast to String, so the list elements must be strings.
                    this.attribute("name",(String)viter.next());
                    this.attribute("seq_numb",(String)kiter.next());
                    this.endTag();
                }
                this.endTag();
            }
        }
        this.endTag();
        this.startTag("CommonParameterTypes");
        plist = this.session.getAllObjectsForTechnology(ParameterType.class,null);
        if(plist != null) {
            Iterator piter = plist.iterator();
            while(piter.hasNext()){
                ParameterType obj = (ParameterType)piter.next();
                this.startTag("ParameterType");
                this.attribute("name",obj.getVisibleName());
                // The stored base type is written as its display name obtained from AssayTypeName.
                this.attribute("basetype",AssayTypeName.getVisibleName(obj.getBaseType()));
                // The two display attributes and the vocabulary link are optional; when null they
                // are left out rather than written empty.
                if(obj.getDisplay1() != null)this.attribute("attr1",obj.getDisplay1().toString());
                if(obj.getDisplay2() != null)this.attribute("attr2",obj.getDisplay2().toString());
                if(obj.getVocabulary() != null)this.attribute("table",obj.getVocabulary().getVisibleName());
                this.attribute("popup",obj.getPopupName());
                this.attribute("comment",obj.getComment());
                this.endTag();
            }
        }
        this.endTag();
        this.startTag("DefaultCommonParameters");
        plist = this.session.getAllObjectsForTechnology(CommonParameter.class,null);
        if(plist != null) {
            Iterator piter = plist.iterator();
            while(piter.hasNext()) {
                CommonParameter obj = (CommonParameter)piter.next();
                this.startTag("Parameter");                
                this.attribute("name",obj.getLongName());
                this.attribute("upload",obj.getVisualUploadName());
                this.attribute("shortname",obj.getVisibleName());
                // Boolean flags are exported as "1" or "0".
                this.attribute("filter",obj.isShowInFilter()?"1":"0");
                this.attribute("comment",obj.getComment());
                String columnName = obj.getAssayColumnName();
                // Each of the three view configurations is written only when its column name is
                // set and non-empty; the column number is then required, since toString is called
                // on it.
                if(columnName != null && !columnName.equals("")) {
                    this.startTag("AssayConf");this.attribute("column",columnName);                    
                    this.attribute("col_numb",obj.getAssayViewColumnNumber().toString());
                    this.attribute("sortable",obj.isAssaySortable()?"1":"0");
                    this.endTag();
                }
                columnName = obj.getStgrColumnName();
                if(columnName != null && !columnName.equals("")) {
                    this.startTag("SGConf");this.attribute("column",columnName);                    
                    this.attribute("col_numb",obj.getStgrViewColumnNumber().toString());
                    this.attribute("sortable",obj.isStgrSortable()?"1":"0");
                    this.endTag();
                }
                columnName = obj.getViewColumnName();
                if(columnName != null && !columnName.equals("")) {
                    this.startTag("ViewConf");this.attribute("column",columnName);                
                    this.attribute("col_numb",obj.getViewViewColumnNumber().toString());
                    this.attribute("sortable",obj.isViewSortable()?"1":"0");
                    this.endTag();
                }
                this.endTag();
            }
        }
        this.endTag();
        // The technology part exists only for a non-null techn. All of its attributes must come
        // before the Vocabularies child starts, because that start writes the Technology tag's
        // '>'.
        if(techn != null) {
            this.startTag("Technology");
            this.attribute("name",techn.getVisibleName());
            this.attribute("prefix",techn.getIdPrefix());
            this.attribute("ftp",techn.getVisibleFtpDirectory());
            this.attribute("ppublic",techn.isPublic()?"1":"0");
            Integer svl = techn.getShowViewLevelsX();
            // A missing view level is exported as "0".
            this.attribute("view_level",svl != null?svl.toString():"0");
            this.attribute("comment",techn.getComment());            
            this.startTag("Vocabularies");
            // Same vocabulary layout as the shared section, now limited to vocabularies tied to
            // techn.
            plist = this.session.getAllObjectsForTechnology(Vocabulary.class,techn);
            if(plist != null) {
                Iterator piter = plist.iterator();
                while(piter.hasNext()) {
                    Vocabulary obj = (Vocabulary)piter.next();                       
                    this.startTag("Vocabulary");
                    this.attribute("table",obj.getVisibleName());
                    this.attribute("name",obj.getLongName());
                    this.attribute("comment",obj.getComment());
                    List vlist = obj.getValueList();
                    List klist = obj.getKeyList();
                    Iterator kiter = klist.iterator();
                    Iterator viter = vlist.iterator();
                    while(kiter.hasNext()){
                        this.startTag("Item");
                        this.attribute("name",(String)viter.next());
                        this.attribute("seq_numb",(String)kiter.next());
                        this.endTag();
                    }
                    this.endTag();
                }
            }
            this.endTag();
            this.startTag("ParameterTypes");
            plist = this.session.getAllObjectsForTechnology(ParameterType.class,techn);
            if(plist != null) {
                Iterator piter = plist.iterator();
                while(piter.hasNext()){
                    ParameterType obj = (ParameterType)piter.next();
                    this.startTag("ParameterType");
                    this.attribute("name",obj.getVisibleName());
                    this.attribute("basetype",AssayTypeName.getVisibleName(obj.getBaseType()));
                    if(obj.getDisplay1() != null)this.attribute("attr1",obj.getDisplay1().toString());
                    if(obj.getDisplay2() != null)this.attribute("attr2",obj.getDisplay2().toString());
                    if(obj.getVocabulary() != null)this.attribute("table",obj.getVocabulary().getVisibleName());
                    this.attribute("popup",obj.getPopupName());
                    this.attribute("comment",obj.getComment());                                   
                    this.endTag();
                }
            }
            this.endTag();
            this.startTag("CommonParameters");
            // Common parameters tied to techn, written in the same form as the defaults above.
            plist = this.session.getAllObjectsForTechnology(CommonParameter.class,techn);
            if(plist != null) {
                Iterator piter = plist.iterator();
                while(piter.hasNext()) {
                    CommonParameter obj = (CommonParameter)piter.next();
                    this.startTag("Parameter");                    
                    this.attribute("name",obj.getLongName());
                    this.attribute("upload",obj.getVisualUploadName());
                    this.attribute("shortname",obj.getVisibleName());
                    this.attribute("filter",obj.isShowInFilter()?"1":"0");
                    this.attribute("comment",obj.getComment());
                    String columnName = obj.getAssayColumnName();
                    if(columnName != null && !columnName.equals("")){
                        this.startTag("AssayConf");this.attribute("column",columnName);                        
                        this.attribute("col_numb",obj.getAssayViewColumnNumber().toString());
                        this.attribute("sortable",obj.isAssaySortable()?"1":"0");
                        this.endTag();
                    }
                    columnName = obj.getStgrColumnName();
                    if(columnName != null && !columnName.equals("")){
                        this.startTag("SGConf");this.attribute("column",columnName);                        
                        this.attribute("col_numb",obj.getStgrViewColumnNumber().toString());
                        this.attribute("sortable",obj.isStgrSortable()?"1":"0");
                        this.endTag();
                    }
                    columnName = obj.getViewColumnName();
                    if(columnName != null && !columnName.equals("")){
                        this.startTag("ViewConf");this.attribute("column",columnName);                        
                        this.attribute("col_numb",obj.getViewViewColumnNumber().toString());
                        this.attribute("sortable",obj.isViewSortable()?"1":"0");
                        this.endTag();
                    }
                    //ending
                    this.endTag();
                }
                
            }
            this.endTag();
            this.startTag("Parameters");
            plist = this.session.getAllObjectsForTechnology(Parameter.class,techn);
            if(plist != null) {
                Iterator piter = plist.iterator();
                while(piter.hasNext()) {
                    Parameter obj = (Parameter)piter.next();
                    this.startTag("Parameter");                    
                    this.attribute("name",obj.getLongName());
                    this.attribute("upload",obj.getVisualUploadName());
                    this.attribute("shortname",obj.getVisibleName());
                    // Each parameter must have a group and a type, since their visible names are
                    // read without a null check.
                    this.attribute("group",obj.getParameterGroup().getVisibleName());
                    this.attribute("type",obj.getParameterType().getVisibleName());                    
                    this.attribute("filter",obj.isShowInFilter()?"1":"0");
                    this.attribute("required",obj.isRequired()?"1":"0");                    
                    this.attribute("comment",obj.getComment());
                    String columnName = obj.getAssayColumnName();
                    // Unlike common parameters, each configured view here also carries a row
                    // number, which must be non-null.
                    if(columnName != null && !columnName.equals("")){
                        this.startTag("AssayConf");this.attribute("column",columnName);                                
                        this.attribute("col_numb",obj.getAssayViewColumnNumber().toString());
                        this.attribute("sortable",obj.isAssaySortable()?"1":"0");
                        this.attribute("row_numb",obj.getAssayRowNumber().toString());
                        this.endTag();
                    }
                    columnName = obj.getStgrColumnName();
                    if(columnName != null && !columnName.equals("")){
                        this.startTag("SGConf");this.attribute("column",columnName);                
                        this.attribute("col_numb",obj.getStgrViewColumnNumber().toString());
                        this.attribute("sortable",obj.isStgrSortable()?"1":"0");
                        this.attribute("row_numb",obj.getStgrRowNumber().toString());
                        this.endTag();
                    }
                    columnName = obj.getViewColumnName();
                    if(columnName != null && !columnName.equals("")){
                        this.startTag("ViewConf");this.attribute("column",columnName);                
                        this.attribute("col_numb",obj.getViewViewColumnNumber().toString());
                        this.attribute("sortable",obj.isViewSortable()?"1":"0");
                        this.attribute("row_numb",obj.getViewRowNumber().toString());
                        this.endTag();
                    }
                    //ending
                    this.endTag();
                }
                
            }
            this.endTag();
            // Data and protocol file types use the same FileType element and are told apart only
            // by their enclosing section.
            this.startTag("DataFileTypes");
            plist = this.session.getAllObjectsForTechnology(DataType.class,techn);
            if(plist != null) {
                Iterator piter = plist.iterator();
                while(piter.hasNext()) {
                    DataType obj = (DataType)piter.next();
                    this.startTag("FileType");
                    this.attribute("type",obj.getVisibleName());
                    this.attribute("comment",obj.getComment());
                    this.endTag();
                }
            }
            this.endTag();
            this.startTag("ProtocolFileTypes");
            plist = this.session.getAllObjectsForTechnology(ProtocolType.class,techn);
            if(plist != null) {
                Iterator piter = plist.iterator();
                while(piter.hasNext()) {
                    ProtocolType obj = (ProtocolType)piter.next();
                    this.startTag("FileType");
                    this.attribute("type",obj.getVisibleName());
                    this.attribute("comment",obj.getComment());
                    this.endTag();
                }
            }
            // Closes ProtocolFileTypes; the next endTag closes the Technology element.
            this.endTag();
            this.endTag();
        }
        // Closes the AIMS_Export root whether or not a technology was written, leaving the stack
        // empty when all calls matched.
        this.endTag();
    }

}
