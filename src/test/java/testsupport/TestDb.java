package testsupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The tests' database (assays_test, made by db/setup.sh) and an exploded web application folder
 * whose web.xml points at it.
 */
public final class TestDb {
    /** The database: assays_test, or the one the system property test.db names. */
    public static final String NAME = System.getProperty("test.db", "assays_test");
    public static final String URL = "jdbc:mariadb://localhost:3306/" + NAME + "?nullDatabaseMeansCurrent=true";
    public static final String USER = "assays";
    public static final String PASSWORD = "assays-pw";

    private static SessionFactory factory;

    /** The folder of the assay mappings on the class path (target/classes/assays/hibernate). */
    public static File mappingDirectory() throws Exception {
        return new File(TestDb.class.getResource("/assays/hibernate/Assay.hbm.xml").toURI()).getParentFile();
    }

    /** A factory on the test database with the application's mappings; the schema is made on first use. */
    public static synchronized SessionFactory factory() throws Exception {
        if (factory == null) {
            factory = new Configuration()
                .setProperty("hibernate.connection.url", URL)
                .setProperty("hibernate.connection.username", USER)
                .setProperty("hibernate.connection.password", PASSWORD)
                .addDirectory(mappingDirectory())
                .buildSessionFactory();
        }
        return factory;
    }

    /** Saves o in its own transaction and returns it. */
    public static Object save(Object o) throws Exception {
        Session s = factory().openSession();
        try {
            s.beginTransaction();
            s.save(o);
            s.getTransaction().commit();
            return o;
        } finally {
            s.close();
        }
    }

    /** Deletes every row of every table of the test database. */
    public static void clear() throws Exception {
        factory();
        Connection con = DriverManager.getConnection(URL, USER, PASSWORD);
        try {
            Statement st = con.createStatement();
            List tables = new ArrayList();
            ResultSet rs = st.executeQuery("show tables");
            while (rs.next()) tables.add(rs.getString(1));
            st.execute("set foreign_key_checks = 0");
            for (int i = 0; i < tables.size(); i++) st.execute("delete from `" + tables.get(i) + "`");
            st.execute("set foreign_key_checks = 1");
        } finally {
            con.close();
        }
    }

    /**
     * Lays out dir as an exploded web application: WEB-INF/web.xml (the application's, pointed at
     * the test database) and WEB-INF/classes with hibernate.properties, the assay mappings and the
     * assays/com folder that the copy-files command also reads mappings from.
     */
    public static File webapp(File dir) throws Exception {
        File classes = new File(dir, "WEB-INF/classes");
        File mappings = new File(classes, "assays/hibernate");
        mappings.mkdirs();
        new File(classes, "assays/com").mkdirs();
        File[] files = mappingDirectory().listFiles();
        for (int i = 0; i < files.length; i++)
            Files.copy(files[i].toPath(), new File(mappings, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        File props = new File(TestDb.class.getResource("/hibernate.properties").toURI());
        Files.copy(props.toPath(), new File(classes, "hibernate.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String webXml = new String(Files.readAllBytes(new File("001_assays/src/main/webapp/WEB-INF/web.xml").toPath()), "UTF-8");
        webXml = webXml.replace("localhost:3306/assays?", "localhost:3306/" + NAME + "?");
        Files.write(new File(dir, "WEB-INF/web.xml").toPath(), webXml.getBytes("UTF-8"));
        return dir;
    }
}
