package assays.com;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The request of a form with file uploads (multipart/form-data).
 * The page hands over the target file of each file field, usually
 * a temp file of the session (newProtocolTempFile(), newDataTempFile(),
 * newParameterTempFile(), newZipTempFile()); an uploaded file is written there.
 * A request that is not multipart just gives its own parameters.
 */
public final class RequestParser {

    private HttpServletRequest request;
    // field name -> first value; null for a request that is not multipart
    private HashMap params = null;

    /**
     * @param request the request of the page
     * @param files field name -> File, the target of each file field;
     *              a file field without target keeps only its file name
     */
    public RequestParser(HttpServletRequest request, Map files) throws Exception {
        this.request = request;
        if (!ServletFileUpload.isMultipartContent(request)) return;
        params = new HashMap();
        String enc = request.getCharacterEncoding();
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding(enc);
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            String name = item.getFieldName();
            String value;
            if (item.isFormField()) {
                value = (enc == null) ? item.getString() : item.getString(enc);
            } else {
                // a file field gives the name of the uploaded file ("" if none was chosen)
                value = (item.getName() == null) ? "" : item.getName();
                File target = (File) files.get(name);
                if (target != null && value.length() > 0) item.write(target);
            }
            item.delete();
            if (!params.containsKey(name)) params.put(name, value);
        }
    }

    /**
     * @return the first value of the field, or null if the form has no such field
     */
    public String getParameter(String name) {
        if (params == null) return request.getParameter(name);
        return (String) params.get(name);
    }
}
