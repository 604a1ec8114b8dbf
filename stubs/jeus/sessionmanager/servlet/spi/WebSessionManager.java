/*
 * Stand-in for the host's session manager: looks the HTTP session up in the Tomcat context.
 */
package jeus.sessionmanager.servlet.spi;

import java.io.IOException;

import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;

import jeus.sessionmanager.servlet.spi.session.WebSession;

public class WebSessionManager {

    private final StandardContext standardContext;

    public WebSessionManager(StandardContext standardContext) {
        this.standardContext = standardContext;
    }

    /**
     * The live session of the id, or null.
     */
    public WebSession getSession(String id) {
        try {
            Session session = standardContext.getManager().findSession(id);
            return session == null ? null : new WebSession();
        } catch (IOException e) {
            return null;
        }
    }
}
