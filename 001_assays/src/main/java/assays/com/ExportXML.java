package assays.com;

import java.io.File;

/**
 * Class is designed to collect information about files stored for XML upload
 */
public final class ExportXML {
    
    /** Creates a new instance of ExportXML */
    public ExportXML() {
    }
    
    /**
     * this function obtains the html string containing an array of option tags to prompt
     * user existing files in a directory
     */
    public static String getFilesPrompter(String filesDir, String technPrefix) {
        
        StringBuffer buffer=new StringBuffer();
        
        File dir=new File(filesDir);
        // list() returns null when the path is not a readable directory, and the result is then an
        // empty string.
        String children[]=dir.list();
        if( children != null )
            for (int i=0; i < children.length;i++){
            
            int dotIndex=children[i].lastIndexOf('.');
            // An index greater than 0 skips names that begin with a dot or have no dot.
            if( dotIndex>0 ) {
                String ext=children[i].substring(dotIndex+1);
                // The match is exact, so "Xml" or "xMl" is not offered.
                if( ext.equals("xml") || ext.equals("XML") ) {
                    // The option value is the full path, while the label is the bare file name.
                    buffer.append("<option value=\"").append(
                            (new StringBuffer()).append(filesDir).append(File.separatorChar).append(children[i]).toString()
                            ).
                            append("\">").append(children[i]).append("</option>");
                }
            }
        }
        
        return buffer.toString();
    }
    

    
}
