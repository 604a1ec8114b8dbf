/*
 * Stand-in for the host's web application context: the ServletContext of the embedded Tomcat
 * context, with the host's settings and session manager beside it.
 */
package jeus.servlet.engine;

import org.apache.catalina.core.ApplicationContext;
import org.apache.catalina.core.ApplicationContextFacade;
import org.apache.catalina.core.StandardContext;

import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.sessionmanager.servlet.spi.WebSessionManager;

/**
 * The initialised flag is the only state this stub lets callers change, and getVirtualHost builds
 * a new VirtualHost from the parent container's name on each call.
 */
public class Context extends ApplicationContextFacade {

    private final StandardContext standardContext;
    private final ContextDescriptor contextDescriptor = new ContextDescriptor();
    private final WebSessionManager webSessionManager;
    private volatile boolean contextInitialized;

    public Context(ApplicationContext applicationContext, StandardContext standardContext) {
        super(applicationContext);
        this.standardContext = standardContext;
        this.webSessionManager = new WebSessionManager(standardContext);
    }

    public ContextDescriptor getContextDescriptor() {
        return contextDescriptor;
    }

    public VirtualHost getVirtualHost() {
        return new VirtualHost(standardContext.getParent().getName());
    }

    public String getContextName() {
        return standardContext.getName();
    }

    public boolean isContextInitialized() {
        return contextInitialized;
    }

    public void setContextInitialized(boolean contextInitialized) {
        this.contextInitialized = contextInitialized;
    }

    public WebSessionManager getWebSessionManager() {
        return webSessionManager;
    }
}
