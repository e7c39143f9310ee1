/*
 * Checks that LogoutProc.execLogoutProc sends a GET to the URL it is given, and that an
 * unreachable or malformed URL does not make it throw. A one-shot loopback server thread records
 * the request line and answers with a short 200 response.
 */
package assays.com;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class LogoutProcTest {

    /** The logout procedure is a request to the configured URL (here a server on 127.0.0.1). */
    @Test
    public void requestsTheConfiguredUrl() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-element array lets the anonymous thread hand the request line back to the test.
        final String[] requestLine = new String[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    requestLine[0] = in.readLine();
                    while (!"".equals(in.readLine()));
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
                    out.close();
                    s.close();
                } catch (Exception ex) {
                }
            }
        };
        t.start();
        LogoutProc.execLogoutProc("http://127.0.0.1:" + server.getLocalPort() + "/logout?app=assays");
        // The timeout keeps the test from hanging if no request arrives.
        t.join(5000);
        server.close();
        assertEquals("GET /logout?app=assays HTTP/1.1", requestLine[0]);
    }

    @Test
    public void failureDoesNotStopTheLogout() throws Exception {
        // Opening and closing a server gives a port that nothing listens on, so the request is
        // refused; the test passes as long as neither call throws.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        LogoutProc.execLogoutProc("http://127.0.0.1:" + port + "/logout");
        LogoutProc.execLogoutProc("not a url");
    }
}
