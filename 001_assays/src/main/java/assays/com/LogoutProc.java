package assays.com;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Runs the logout procedure of the configuration (web.xml "logoutproc"):
 * a request to its URL when a user logs out.
 */
public final class LogoutProc {

    /**
     * Requests the URL and reads the answer; a failure is only logged,
     * so the logout goes on.
     * @param url the URL of the logout procedure
     */
    public static void execLogoutProc(String url) {
        try {
            InputStream in = new URL(url).openStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1);
            in.close();
        } catch (IOException ex) {
            Util.writeLog("Logout procedure", ex.getMessage(), url);
        }
    }
}
