package testsupport;

import assays.com.ApplicationListener;
import assays.com.RequestParser;
import assays.com.SessionListener;
import assays.com.UserHttpSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web application as the container runs it: a servlet context with the context-params of
 * web.xml (database pointed at the test database, folders in dir), the real listeners, and HTTP
 * sessions whose UserHttpSession a page gets from SessionListener.
 */
public final class TestApp {
    public final File dir;
    public final MockServletContext context;
    private final ApplicationListener listener = new ApplicationListener();
    private final SessionListener sessions = new SessionListener();

    /** A context on dir with web.xml's params; extra holds name, value pairs set over them. */
    public TestApp(File dir, String[] extra) throws Exception {
        this.dir = dir;
        context = new MockServletContext("file:" + dir.getAbsolutePath(), new FileSystemResourceLoader());
        NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("001_assays/src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("context-param");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            context.addInitParameter(p.getElementsByTagName("param-name").item(0).getTextContent(),
                                     p.getElementsByTagName("param-value").item(0).getTextContent());
        }
        context.addInitParameter("assay.url", TestDb.URL);
        context.addInitParameter("protocol.directory", new File(dir, "protocol_files").getPath());
        context.addInitParameter("data.directory", new File(dir, "data_files").getPath());
        for (int i = 0; extra != null && i < extra.length; i += 2)
            context.addInitParameter(extra[i], extra[i + 1]);
    }

    public TestApp start() {
        listener.contextInitialized(new ServletContextEvent(context));
        return this;
    }

    public void stop() {
        listener.contextDestroyed(new ServletContextEvent(context));
    }

    /** A new HTTP session, created through SessionListener. */
    public MockHttpSession newSession() {
        MockHttpSession s = new MockHttpSession(context);
        sessions.sessionCreated(new HttpSessionEvent(s));
        return s;
    }

    /** A new HTTP session logged in as "admin": on an empty user table, the first user, a write administrator. */
    public MockHttpSession newAdminSession() throws Exception {
        MockHttpSession s = newSession();
        UserHttpSession uhs = page(s);
        org.junit.Assert.assertEquals(1, uhs.logIn("admin", "pw"));
        uhs.closeHibSession();
        return s;
    }

    public void endSession(MockHttpSession s) {
        sessions.sessionDestroyed(new HttpSessionEvent(s));
    }

    /** What a page does first: the session's UserHttpSession, with its Hibernate session open. */
    public static UserHttpSession page(MockHttpSession s) {
        UserHttpSession uhs = SessionListener.getUserHttpSession(s);
        uhs.openHibSession();
        return uhs;
    }

    /** A posted form with the given name, value pairs. */
    public static MockHttpServletRequest request(String[] params) {
        MockHttpServletRequest r = new MockHttpServletRequest("POST", "/page");
        for (int i = 0; i < params.length; i += 2) r.addParameter(params[i], params[i + 1]);
        return r;
    }

    /** A posted form that adds no file (the kinds of file of each file list empty). */
    public static RequestParser form(String[] params) throws Exception {
        MockHttpServletRequest r = request(params);
        String[] prefixes = {"viewp", "viewd", "stgrp", "stgrd", "assayp", "assayd"};
        for (int i = 0; i < prefixes.length; i++) r.addParameter("f" + prefixes[i], "");
        return new RequestParser(r, new HashMap());
    }

    /** A zip whose entries hold their own names. */
    public static void zip(File f, String[] entries) throws Exception {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < entries.length; i++) {
            zos.putNextEntry(new ZipEntry(entries[i]));
            zos.write(entries[i].getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.close();
    }
}
