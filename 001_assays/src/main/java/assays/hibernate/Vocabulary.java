/*
 * Keeps a vocabulary of entries in one string and reads, edits and renders it by scanning that
 * string with indexOf. Each method walks the records from the start, reading the id up to a '\n',
 * the type up to the next '\n' and the value up to '\r'. A scan stops when no further '\n' follows
 * or an id is empty. The lookups return ids, values or lists, and the editing methods splice
 * records in or out or swap neighbours and assign the result back to contents. The rendering
 * methods emit HTML table rows or select options.
 */
package assays.hibernate;

import assays.com.Util;

import java.util.ArrayList;
import java.util.List;

/*
Vocabulary

  This class implements a controlled vocabulary.
  Entries are kept in contents as records "id\ntype\nvalue\r".

*/

public final class Vocabulary extends TechnologyPersistent {

  private String longName;
  /**
   * Null means no entries: deleteValue resets it to null when the last record goes, and every
   * method tests for null before scanning.
   */
  private String contents;

                    // getters/setters

  public String getContents(){
    return contents;
  }

  public String getLongName(){
    return longName;
  }

                    // essential functionality

  public boolean existsValue( String value ){
    if ( contents != null ){
      // The loop header sits on the '\n' that ends each id. The body moves past the type to the
      // value and leaves p2 on the '\r', so the update step lands on the next record's id.
      for ( int p, p1=0, p2 = contents.indexOf('\n'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\n',p1) ){
        p1 = p2+1;
        p2 = contents.indexOf('\n',p1);
        p = p2+1;
        p2 = contents.indexOf('\r',p);
        if ( contents.substring(p,p2).equals(value)) return true;
      }
    }
    return false;
  }

  public String getIdByValue( String value ){
    // Returns "0" when nothing matches; only the first record whose value is exactly equal counts.
    String result = "0";
    if ( contents != null ){
      for ( int v1, v2, p, p1=0, p2 = contents.indexOf('\n'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\n',p1) ){
        // v1 and v2 keep the id bounds before p1 and p2 move on to the type and the value.
        v1 = p1;
        v2 = p2;
        p1 = p2+1;
        p2 = contents.indexOf('\n',p1);
        p = p2+1;
        p2 = contents.indexOf('\r',p);
        if ( contents.substring(p,p2).equals(value)){
          result = contents.substring(v1,v2);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Matches values that begin with the argument. For values red, green and grey, the prefix re
   * yields red's id, gr yields "0" because two values match, and blue yields "0". An empty
   * argument matches every value, so with more than one record it gives "0".
   */
  public String findIdByValue( String value ){
    String result = "0";
    int len = value.length(), v1, v2, p, p1, p2;
    boolean match = false;
    if ( contents != null ){
      for (  p1=0, p2 = contents.indexOf('\n'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\n',p1) ){
        v1 = p1;
        v2 = p2;
        p1 = p2+1;
        p2 = contents.indexOf('\n',p1);
        p = p2+1;
        p2 = contents.indexOf('\r',p);
        // Values shorter than the prefix are skipped, which also keeps the substring inside the
        // record.
        if ( p2 >= (p+len) ) {
          if ( contents.substring(p,p+len).equals(value)){
            // an ambiguous prefix yields no id
            if ( match ) return "0";
            match = true;
            result = contents.substring(v1,v2);
          }
        }
      }
    }
    return result;
  }

  /**
   * Unlike the id lookups, a key that is not found gives null.
   */
  public String getValueById( String key ){
    String result = null;
    if ( contents != null ){
      for ( int p1=0, p2 = contents.indexOf('\n'); p2 > p1; ){
        if ( contents.substring(p1,p2).equals(key)){
          p1 = p2+1;
          p2 = contents.indexOf('\n',p1);
          p1 = p2+1;
          p2 = contents.indexOf('\r', p1);
          result = contents.substring(p1,p2);
          break;
        }
        // On a mismatch, jump from the id straight to the record's '\r', skipping type and value
        // together, then find the next id.
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
      }
    }
    return result;
  }

  /**
   * Swaps the keyed record with the one before it; the first record or an unknown key leaves
   * contents unchanged.
   */
  public void shiftUp( String key ){
    if ( contents != null ){
      int a = 0, b, p1 = 0, p2 = contents.indexOf('\n');
      while ( p2 > p1 ){
        if ( contents.substring(p1,p2).equals(key)){
          if ( p1 > 0 ){
            b = p1;
            p1 = p2+1;
            p2 = contents.indexOf('\r', p1);
            // a is the previous record's start and b is this one's, so the rebuild is prefix, this
            // record with its '\r', the previous record, then the rest; records A,B,C with B's key
            // become B,A,C.
            contents = contents.substring(0,a)+contents.substring(b,p2+1)+
                       contents.substring(a,b)+contents.substring(p2+1);
          }
          break;
        }
        // Remember where the record being left behind starts before advancing.
        a = p1;
        p1 = p2+1;
        p2 = contents.indexOf('\r',p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n',p1);
      }
    }
  }

  /**
   * Swaps the keyed record with the one after it.
   */
  public void shiftDown( String key ){
    if ( contents != null ){
      int a, b, p1=0, p2 = contents.indexOf('\n');
      while ( p2 > p1 ){
        if ( contents.substring(p1,p2).equals(key)){
          a = p1;
          p1 = p2+1;
          p2 = contents.indexOf('\r',p1);
          p1 = p2+1;
          b = p1;
          p2 = contents.indexOf('\r',p1);
          // If the keyed record is last, indexOf gives -1, which is not above b, so nothing
          // changes; otherwise the next record, from b through its '\r', is placed before the
          // keyed one.
          if ( p2 > b ) contents = contents.substring(0,a)+contents.substring(b,p2+1)+
                                   contents.substring(a,b)+contents.substring(p2+1);
          break;
        }
        p1 = p2+1;
        p2 = contents.indexOf('\r',p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n',p1);
      }
    }
  }

  /**
   * Builds one table row per record with the escaped value, an edit link when canEdit is set, and
   * up and down links built from the inherited getId() and getVisibleName().
   */
  public String getTableView( String jspRef, boolean canEdit ){
    StringBuffer sb = new StringBuffer();
    sb.append("<tbody>");
    if ( contents != null ){
      String stripe = "soff";
      for ( int p, p1=0, p2 = contents.indexOf('\n'); p2 > p1; ){
        // Toggled before each row, so the first row is "son" and rows alternate.
        stripe = stripe.equals("son")? "soff":"son";
        p = p1;
        String key = contents.substring(p1,p2);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        String value = contents.substring(p1,p2);
        sb.append("<tr class=\"").append(stripe).append("\"><td>").append(Util.getHTMLString(value)).append("</td><td>");
        if ( canEdit ){
          sb.append("<a HREF=\"").append(jspRef).append("?tabId=").append(getId())
          .append("&objId=").append(key).append("\">")
          .append("<img border=\"0\" src=\"./images/edit_a.gif\"")
          .append(" onmouseover=\"this.src='./images/edit_b.gif'\"")
          .append(" onmouseout=\"this.src='./images/edit_a.gif'\"")
          .append(" title=\"edit\" alt=\"\"></a>");
        }
        else sb.append("&nbsp;");
        sb.append("</td><td>");
        // p holds the row's start offset, so the up link is left out only for the first record.
        if ( p > 0 ) sb.append("<a HREF=\"").append(jspRef).append("?upId=").append(getId())
                     .append("&objId=").append(key).append("&aname=").append(getVisibleName()).append("\">")
                     .append("<img border=\"0\" src=\"./images/up_10.gif\"")
                     .append(" title=\"up\" alt=\"\"></a>");
        else  sb.append("&nbsp;");
        sb.append("</td><td>");
        // This look-ahead for the next id both decides the down link and advances the loop, which
        // has no update step.
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
        // The down link appears only when another record follows.
        if ( p2 > p1 )  sb.append("<a HREF=\"").append(jspRef).append("?downId=").append(getId())
                        .append("&objId=").append(key).append("&aname=").append(getVisibleName()).append("\">")
                        .append("<img border=\"0\" src=\"./images/down_10.gif\"")
                        .append(" title=\"down\" alt=\"\"></a>");
        else sb.append("&nbsp;");
        sb.append("</td></tr>");
      }
    }
    sb.append("</tbody>");
    return sb.toString();
  }

  /**
   * Emits select options keyed by id after an empty placeholder; the option whose id equals objId
   * is marked selected.
   */
  public String getObjectPrompter( String objId ){
    StringBuffer sb = new StringBuffer();
    sb.append("<option value=\"\">--select value--");
    if ( contents != null ){
      for ( int p1=0, p2 = contents.indexOf('\n'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\n',p1) ){
        String key = contents.substring(p1,p2);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        if ( key.equals(objId))  sb.append("<option selected value=\"");
        else                     sb.append("<option value=\"");
        sb.append(key).append("\">").append(Util.getHTMLString(contents.substring(p1,p2)));
      }
    }
    return sb.toString();
  }

  public List getValueList(){
    // The capacity comes from a separate counting pass over contents.
    List list = new ArrayList(getEntryCount());
    if ( contents != null ){
      for ( int p1=0, p2 = contents.indexOf('\n'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\n',p1) ){
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        list.add(contents.substring(p1,p2));
      }
    }
    return list;
  }

  /**
   * Gives the ids in stored order, which shiftUp and shiftDown change.
   */
  public List getKeyList(){
    List list = new ArrayList(getEntryCount());
    if ( contents != null ){
      for ( int p1=0, p2 = contents.indexOf('\n'); p2 > p1; ){
        list.add(contents.substring(p1,p2));
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
      }
    }
    return list;
  }

  public int getEntryCount(){
    int result = 0;
    if ( contents != null ){
      // Counts records by their '\r' terminators.
      for ( int p1=0, p2 = contents.indexOf('\r'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\r',p1) )
              result++;
    }
    return result;
  }

  /**
   * Returns one more than the largest id as read by Util.getInt, so ids 3, 7 and 5 give "8" and no
   * entries give "1"; ids freed below the maximum are not reused.
   */
  public String getFreeId(){
    int result = 0;
    if ( contents != null ){
      for ( int x, p1=0, p2 = contents.indexOf('\n'); p2 > p1; ){
        x = Util.getInt(contents.substring(p1,p2));
        if ( x > result ) result = x;
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
      }
    }
    return String.valueOf(result+1);
  }

  /**
   * New records always get type "0" and go at the end.
   */
  public void addValue( String value ){
    String key = getFreeId();
    if ( contents != null )
      contents = new StringBuffer().append(contents).append(key).append("\n0\n").append(value).append('\r').toString();
    else
      contents = new StringBuffer().append(key).append("\n0\n").append(value).append('\r').toString();
  }

  /**
   * Takes the id as given without rejecting a duplicate; id lookups then stop at the first record
   * holding it.
   */
  public void addValueAndId( String key, String value ){
    if ( contents != null )
      contents = new StringBuffer().append(contents).append(key).append("\n0\n").append(value).append('\r').toString();
    else
      contents = new StringBuffer().append(key).append("\n0\n").append(value).append('\r').toString();
  }

  /**
   * Only the value between the second '\n' and the '\r' is replaced, so id and type stay; an
   * unknown key changes nothing.
   */
  public void updateValue( String key, String value ){
    if ( contents != null ){
      for ( int p1=0, p2 = contents.indexOf('\n'); p2 > p1; ){
        if ( contents.substring(p1,p2).equals(key)){
          p1 = p2+1;
          p2 = contents.indexOf('\n',p1);
          p1 = p2+1;
          p2 = contents.indexOf('\r', p1);
          contents = new StringBuffer().append(contents.substring(0,p1)).append(value)
                      .append(contents.substring(p2)).toString();
          break;
        }
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
      }
    }
  }

  public void deleteValue( String key ){
    if ( contents != null ){
      int p1=0, p2 = contents.indexOf('\n');
      while ( p2 > p1 ){
        if ( contents.substring(p1,p2).equals(key)){
          // p2 now points just past this record's '\r', so the range from p1 to p2 is the whole
          // record.
          p2 = contents.indexOf('\r', p2+1)+1;
          if ( p1 == 0 ){
            // Removing the only record sets contents back to null rather than to an empty string.
            if ( p2 < contents.length()) contents = contents.substring(p2);
            else contents = null;
          }
          else {
            if ( p2 < contents.length())
              contents = new StringBuffer().append(contents.substring(0,p1)).append(contents.substring(p2)).toString();
            else
              contents = contents.substring(0,p1);
          }
          break;
        }
        p1 = p2+1;
        p2 = contents.indexOf('\r',p1);
        p1 = p2+1;
        p2 = contents.indexOf('\n',p1);
      }
    }
  }

  /**
   * Works like getObjectPrompter but lists only records whose type field equals type, and quotes
   * option values with single quotes.
   */
  public String getBookForType( String type, String objId ){
    StringBuffer sb = new StringBuffer();
    sb.append("<option value=\"\">--select value--");
    if ( contents != null ){
      for ( int p1=0, p2 = contents.indexOf('\n'); p2 > p1;
            p1=p2+1, p2 = contents.indexOf('\n',p1) ){
        String key = contents.substring(p1,p2);
        p1 = p2+1;
        p2 = contents.indexOf('\n', p1);
        String typeKey = contents.substring(p1,p2);
        p1 = p2+1;
        p2 = contents.indexOf('\r', p1);
        if ( type.equals(typeKey)){
          if ( objId.equals(key))  sb.append("<option selected value='");
          else                     sb.append("<option value='");
          sb.append(key).append("'>").append(Util.getHTMLString(contents.substring(p1,p2)));
        }
      }
    }
    return sb.toString();
  }

  /**
   * The record format is not checked here; every scan relies on it.
   */
  public void setContents( String val ){
    contents = val;
  }

  public void setLongName( String val ){
    longName = val;
  }
}
