package assays.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Looks up the entries of a zip file for the batch upload.
 * The number of an entry is its 1-based position in the archive, counted
 * the way cp.DBProcessing counts it when it extracts the entry later
 * (pending task: task type = entry number, attribute1 = entry name).
 */
public final class ZipProcessor {

    // the archive, read entry by entry as far as needed; null when read or not readable
    private ZipInputStream zipStream = null;
    // entry name -> Integer entry number, for the entries read so far
    private HashMap entries = new HashMap();
    private int entryCount = 0;

    /**
     * A zip file that cannot be opened has no entries.
     */
    public ZipProcessor(File zipFile) {
        try {
            zipStream = new ZipInputStream(new FileInputStream(zipFile));
        } catch (IOException ex) {
            Util.writeLog("ZipProcessor", ex.getMessage(), zipFile.getPath());
        }
    }

    /**
     * @param name the entry name, with its directory part inside the archive
     * @return the entry number (from 1), or null if the zip has no such entry
     */
    public Integer existsFile(String name) throws IOException {
        Integer num = (Integer) entries.get(name);
        while (num == null && zipStream != null) {
            ZipEntry entry = zipStream.getNextEntry();
            if (entry == null) {
                closeFile();
                break;
            }
            entryCount++;
            if (!entries.containsKey(entry.getName()))
                entries.put(entry.getName(), new Integer(entryCount));
            if (entry.getName().equals(name)) num = new Integer(entryCount);
        }
        return num;
    }

    public void closeFile() throws IOException {
        if (zipStream != null) zipStream.close();
        zipStream = null;
    }

    /**
     * Extracts an entry of the zip file to the target file.
     * A failure is thrown as RuntimeException (callers run inside a transaction).
     */
    public static void getFile(File zipFile, String entryName, File target) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null)
                throw new IOException(zipFile.getPath() + " has no entry " + entryName);
            InputStream in = zip.getInputStream(entry);
            OutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.close();
            in.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException ex) {
            }
        }
    }
}
