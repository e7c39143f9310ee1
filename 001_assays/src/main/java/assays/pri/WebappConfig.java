/*
 * Reads the web application's context init parameters at startup and keeps the results in static
 * fields that the rest of the program reads through static getters. contextInitialized sets up
 * logging and builds a Hibernate Configuration for the main assay database. When the usesamples
 * parameter is "yes", it builds a second Configuration for the external sample database. It then
 * resolves the protocol, data, work and FTP directories and the link and limit settings. Session
 * factories are not built at startup: the two factory getters build them lazily from the stored
 * configurations, so contextInitialized must run before either getter, and destroy closes any
 * factories that exist.
 */
package assays.pri;

import assays.com.Util;
import assays.hibernate.Assay;
import assays.hibernate.AssayPendingTask;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.hibernate.VersionNumber;
import assays.hibernate.ViewStudyMembership;
import assays.hibernate.Vocabulary;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import samples.hibernate.VocabulName;

public class WebappConfig {

    /**
     * Holds the path from the protocol.directory parameter, or the protocol_files folder inside
     * the deployed webapp when that parameter is absent.
     */
    private static File protocolDirectory = null;
    private static File dataDirectory = null;
    private static File workDirectory = null;
    /**
     * Set to true once an ftp.directory parameter has been read, and false otherwise.
     */
    private static boolean isFtp = false;
    private static File ftpDirectory = null;
    private static String ftpUsername = null;
    private static String ftpPassword = null;
    private static String ftpServer = null;
    private static String logoutProc = null;
    private static String secondUser = null;
    /**
     * Built on the first call to getAssaySessionFactory from assayCfg, and set back to null by
     * destroy.
     */
    private static SessionFactory hibFactory = null;
    /**
     * Stays null whenever useSamples is false, because getSamplesSessionFactory only builds it
     * when samples are enabled.
     */
    private static SessionFactory sampleFactory = null;
    /**
     * Stays 0 unless a viewlimit parameter is given.
     */
    private static int viewLimit = 0;
    private static boolean useSamples = false;
    /**
     * Kept after startup so that the factory getters can build, or rebuild after destroy,
     * factories from them.
     */
    private static Configuration assayCfg = null;
    private static Configuration sampleCfg = null;



    /**
     * All state is static, so an instance carries nothing of its own and every caller in the class
     * loader shares the same settings.
     */
    public WebappConfig() {
    }

    public static void destroy() {
        try {
            if (hibFactory != null) {
                hibFactory.close();
                // Resetting to null lets a later getAssaySessionFactory call build a fresh factory
                // instead of returning the closed one.
                hibFactory = null;
            }
            if (sampleFactory != null) {
                sampleFactory.close();
                sampleFactory = null;
            }
            Util.writeEndOfApplication();
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so shutdown of the webapp goes on.
            Util.writeLog("Close factory", ex.getMessage(), "");
        }

    }

    /**
     * Delegates to the ServletContext overload so that both entry points share one setup path.
     */
    public static void contextInitialized(ServletContextEvent sctx) {
        contextInitialized(sctx.getServletContext());
    }

    public static void contextInitialized(ServletContext sct)
    {


        //
        // Obtiene el directorio de escritura de los logs y lo inicializa
        //
        File logDirectory = new File(sct.getRealPath("/log"));
        // mkdir creates only the last folder and leaves an existing one untouched. The log is set
        // up first so that the later steps can write log entries.
        logDirectory.mkdir();
        Util.initializeLog(logDirectory);

        //
        // Configura las clases de la base de datos principal
        //
        assayCfg = new Configuration();
        String url = sct.getInitParameter("assay.url");
        String username = sct.getInitParameter("assay.username");
        String password = sct.getInitParameter("assay.password");
        // Each connection property is set only when its parameter exists; otherwise the values
        // from Hibernate's other configuration sources stay in effect.
        if(password !=null)
            assayCfg.setProperty("hibernate.connection.password", password);
        if(username != null)
            assayCfg.setProperty("hibernate.connection.username", username);
        if(url != null)
            assayCfg.setProperty("hibernate.connection.url", url);

        // addClass loads each class's mapping from a classpath resource named after the class, and
        // every entity of the main database has to be listed here to be usable through the assay
        // factory.
        assayCfg.addClass(AssayUser.class)
                    .addClass(AssayUserRights.class)
                    .addClass(TechnologyAccess.class)
                    .addClass(UserGroup.class)
                    .addClass(UserGroupRights.class)
                    .addClass(UserGroupMembership.class)
                    .addClass(Assay.class)
                    .addClass(StudyGroup.class)
                    .addClass(StudyView.class)
                    .addClass(ViewStudyMembership.class)
                    .addClass(Technology.class)
                    .addClass(ParameterGroup.class)
                    .addClass(ParameterType.class)
                    .addClass(Parameter.class)
                    .addClass(CommonParameter.class)
                    .addClass(ProtocolType.class)
                    .addClass(DataType.class)
                    .addClass(Vocabulary.class)
                    .addClass(VersionNumber.class)
                    .addClass(AssayPendingTask.class);

        //
        // Obtiene el indicador de si usa la base de datos externa de muestras
        //
        String value = sct.getInitParameter("usesamples");
        // Only the exact string "yes" enables samples, so "Yes" or "true" set useSamples to false.
        // A missing parameter leaves the current value unchanged.
        if (value != null)
            useSamples = value.equals("yes");


        if (useSamples)
        {
            //
            // Configura las clases de la base de datos externa de muestras, si se ha habilitado
            //
            sampleCfg = new Configuration();
            url = sct.getInitParameter("sample.url");
            username = sct.getInitParameter("sample.username");
            password = sct.getInitParameter("sample.password");
            if(password !=null)
                sampleCfg.setProperty("hibernate.connection.password", password);
            if(username != null)
                sampleCfg.setProperty("hibernate.connection.username", username);
            if(url != null)
                sampleCfg.setProperty("hibernate.connection.url", url);


            // Registers the sample database's user and rights entities, which are separate classes
            // from the assay ones of the same names.
            sampleCfg.addClass(samples.hibernate.User.class)
                    .addClass(samples.hibernate.UserGroup.class)
                    .addClass(samples.hibernate.UserGroupMembership.class)
                    .addClass(samples.hibernate.UserRights.class)
                    .addClass(samples.hibernate.UserGroupRights.class);

            sampleCfg.addClass(samples.hibernate.Person.class)
                    .addClass(samples.hibernate.Sample.class)
                    .addClass(samples.hibernate.Aliquot.class)
                    .addClass(samples.hibernate.Relation.class)
                    .addClass(samples.hibernate.RelationType.class)
                    .addClass(samples.hibernate.PersonMetaData.class)
                    .addClass(samples.hibernate.SampleMetaData.class)
                    .addClass(samples.hibernate.AliquotMetaData.class);

            // Runs over indices 1 through getVocabularyCount inclusive. A class that cannot be
            // loaded is logged and skipped, so the factory builds without that mapping instead of
            // stopping startup. For example, with a count of 3 where class 2 is missing, only
            // classes 1 and 3 are added.
            for(int i=1; i<=VocabulName.getVocabularyCount();i++){
                try{
                    Class vocabClass = Class.forName(VocabulName.getClassNameVT(i));
                    sampleCfg.addClass(vocabClass);
                } catch(ClassNotFoundException ex){
                    Util.writeLog("Add Class to factory", "Class not found", VocabulName.getClassNameVT(i));
                } catch (NoClassDefFoundError ex){
                    Util.writeLog("Add Class to factory", "Class not found", VocabulName.getClassNameVT(i));
                }
            }
            // Dependency classes follow the same skip-and-log rule, with the log naming the class
            // through getDependencyClassName.
            for(int i=1; i<=VocabulName.getDependencyCount();i++){
                try{
                    Class vocabClass = VocabulName.getDependencyClass(i);
                    sampleCfg.addClass(vocabClass);
                } catch(ClassNotFoundException ex){
                    Util.writeLog("Add Class to factory", "Class not found", VocabulName.getDependencyClassName(i));
                } catch (NoClassDefFoundError ex){
                    Util.writeLog("Add Class to factory", "Class not found", VocabulName.getDependencyClassName(i));
                }
            }
            // Identification classes also use the skip-and-log rule, indexed from 1 through
            // getIdentificyCount.
            for(int i=1; i<=VocabulName.getIdentificyCount();i++){
                try{
                    Class vocabClass = VocabulName.getIdentificyClass(i);
                    sampleCfg.addClass(vocabClass);
                } catch(ClassNotFoundException ex){
                    Util.writeLog("Add Class to factory", "Class not found", VocabulName.getIdentificyClassName(i));
                } catch (NoClassDefFoundError ex){
                    Util.writeLog("Add Class to factory", "Class not found", VocabulName.getIdentificyClassName(i));
                }
            }
        }
        

        //
        // Obtiene el directorio de protocolos definido en el web.xml
        //
        value = sct.getInitParameter("protocol.directory");
        // A relative value resolves against the process working directory, not the webapp folder,
        // as java.io.File does.
        if (value != null)
        {
            protocolDirectory = new File(value);
            protocolDirectory.mkdir();
        }

        //
        // Obtiene el directorio de datos definido en el web.xml
        //
        value = sct.getInitParameter("data.directory");
        if (value != null)
        {
            dataDirectory = new File(value);
            dataDirectory.mkdir();
        }

        //
        // Si no tiene definido el de protocolos, utiliza el por defecto: protocol_files
        //
        if (protocolDirectory == null)
        {
            // The fallback applies only when no parameter was read. Because the field is static, a
            // repeated contextInitialized without the parameter keeps the earlier value.
            protocolDirectory = new File(sct.getRealPath("/protocol_files"));
            protocolDirectory.mkdir();
        }

        //
        // Si no tiene definido el de datos, utiliza el por defecto: data_files
        //
        if (dataDirectory == null)
        {
            dataDirectory = new File(sct.getRealPath("/data_files"));
            dataDirectory.mkdir();
        }

        //
        // Obtiene el directorio de trabajo
        //
        workDirectory = new File(sct.getRealPath("/work"));
        // The work directory has no parameter and always lies inside the deployed webapp.
        workDirectory.mkdir();

        //
        // Obtiene el límite de registros que se muestran
        //
        value = sct.getInitParameter("viewlimit");
        // Without the parameter, viewLimit keeps its current value, which is 0 on first startup.
        if (value != null)
            viewLimit = Util.getInt(value);

        //
        // Obtiene el directorio FTP; si está definido, se activa el indicador de FTP
        //
        value = sct.getInitParameter("ftp.directory");
        if (value != null)
        {
            ftpDirectory = new File(value);
            // isFtp becomes true whenever ftp.directory is present. Unlike the other directories,
            // this one is not created with mkdir.
            isFtp = (ftpDirectory != null)?true:false;
        }

        //
        // Obtiene información del servidor FTP
        //
        ftpUsername = sct.getInitParameter("ftp.username");
        // The FTP credentials are stored exactly as given and may be null. They are read whether
        // or not ftp.directory was set.
        ftpPassword = sct.getInitParameter("ftp.password");
        ftpServer = sct.getInitParameter("ftp.server");

        //
        // Obtiene la URL del proc del logout
        //
        logoutProc = sct.getInitParameter("logoutproc");

        //
        // Obtiene la URL de la página web secundaria de link
        //
        secondUser = sct.getInitParameter("seconduser");

        
    }

    public static String getDataDirectoryPath()
    {
        // Returns the "not exists" text only before contextInitialized has run, since startup
        // always falls back to data_files.
        if (dataDirectory == null)
            return "not exists";
        else
            return dataDirectory.getAbsolutePath();
    }

    public static String getProtocolDirectoryPath()
    {
        // Follows the same rule as getDataDirectoryPath, using the protocol_files fallback.
        if (protocolDirectory == null)
            return "not exists";
        else
            return protocolDirectory.getAbsolutePath();
    }

    public static File getProtocolDirectory()
    {
        // Returns null before contextInitialized.
        return protocolDirectory;
    }

    public static File getDataDirectory()
    {
        return dataDirectory;
    }

    public static File getWorkDirectory()
    {
        return workDirectory;
    }

    public static boolean isFtp()
    {
        return isFtp;
    }

    public static File getFtpDirectory()
    {
        return ftpDirectory;
    }

    public static String getFtpUsername()
    {
        return ftpUsername;
    }

    public static String getFtpPassword()
    {
        return ftpPassword;
    }

    public static String getFtpServer()
    {
        return ftpServer;
    }

    public static String getLogoutProc()
    {
        return logoutProc;
    }

    public static String getSecondUser()
    {
        return secondUser;
    }

    public static int getViewLimit()
    {
        return viewLimit;
    }

    public static boolean isUseSamples()
    {
        return useSamples;
    }

    /**
     * synchronized so that concurrent first calls build only one factory. Needs contextInitialized
     * to have set assayCfg first.
     */
    public static synchronized SessionFactory getAssaySessionFactory()
    {
        if (hibFactory == null)
            hibFactory = assayCfg.buildSessionFactory();
        return hibFactory;
    }

    public static synchronized SessionFactory getSamplesSessionFactory()
    {
        // Returns null when samples are disabled, so callers should check isUseSamples or test the
        // result for null.
        if (useSamples && (sampleFactory == null))
            sampleFactory = sampleCfg.buildSessionFactory();
        return sampleFactory;
    }

    /**
     * Modifica en tiempo de ejecución la página secundaria a la que enlazar.
     * @param val La página secundaria a la que enlazar.
     */
    public static void setSecondUser(String val)
    {
        // Replaces the value read from the seconduser parameter, and later getSecondUser calls
        // return it. A repeated contextInitialized overwrites it again from the parameter.
        secondUser = val;
    }



}
