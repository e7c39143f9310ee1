/*
 * Pairs each container HttpSession with a UserHttpSession wrapper in a static synchronized map,
 * filled and emptied by the container's session events. Static methods expose a session's wrapper
 * and the number of entries.
 */
package assays.com;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public final class SessionListener implements HttpSessionListener {
   	public SessionListener() {
   		System.out.println("---Create Session Listener");
   	}
    
    /**
     * Shared by all listener instances and request threads, and keyed by the container's
     * HttpSession object.
     */
    static Map UserSessions = Collections.synchronizedMap(new HashMap());
    
    public void sessionCreated(HttpSessionEvent e) {
        HttpSession httpSess = e.getSession();
        // A repeated creation event for the same session keeps the first wrapper.
        if(!UserSessions.containsKey(httpSess)) {
            UserHttpSession userSess = new UserHttpSession(httpSess);
            UserSessions.put(httpSess, userSess);
        }
    }
    
    public void sessionDestroyed(HttpSessionEvent e) {
        HttpSession httpSess = e.getSession();
        UserHttpSession userSess = (UserHttpSession) UserSessions.get(httpSess);
        if(userSess != null) {
            // The wrapper is told the last-accessed time while still mapped, so lookups during
            // destroySession still find it.
            userSess.destroySession(httpSess.getLastAccessedTime());
            UserSessions.remove(httpSess);
        }
    }
    
    public static int getConcurrentUsers() {
        // Three created sessions and one destroyed gives 2.
        return UserSessions.size();
    }
    
    public static UserHttpSession getUserHttpSession(HttpSession session) {
        // Null for a session never registered or already destroyed.
        return (UserHttpSession) UserSessions.get(session);
    }
}
