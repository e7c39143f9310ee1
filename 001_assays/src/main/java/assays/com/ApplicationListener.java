/*
 * Servlet lifecycle hook that runs web app configuration setup and then session initialization
 * when the application starts, and closes the session factory when it stops.
 */
package assays.com;

import assays.pri.WebappConfig;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * make all persistent stuff doing at application level
 */
public final class ApplicationListener implements ServletContextListener {


  public void contextInitialized(ServletContextEvent e) {
    WebappConfig.contextInitialized(e);
    UserHttpSession.init();
  }
  
  public void contextDestroyed (ServletContextEvent e) {
    System.out.println("----- before contextDestroyed");
    // The console lines around this call show on shutdown whether closing the factory completed.
    UserHttpSession.closeFactory();
    System.out.println("----- after contextDestroyed");
  }
  
}
