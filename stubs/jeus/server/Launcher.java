/*
 * Stand-in for the host application server: starts embedded Tomcat on loopback with one web
 * application, hands the project's ServletContainerInitializer the application's endpoint classes
 * and performs the host's duties towards the WebSocket server container.
 */
package jeus.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

import jeus.servlet.engine.Context;
import jeus.websocket.server.WebSocketServerContainer;

public class Launcher {

    private static final String SERVER_CONTAINER = "javax.websocket.server.ServerContainer";

    private final Tomcat tomcat = new Tomcat();
    private final HostContext standardContext = new HostContext();
    private ServletException deploymentFailure;

    /**
     * The Tomcat context whose ServletContext is the host's Context.
     */
    public static class HostContext extends StandardContext {
        private Context facade;

        @Override
        public ServletContext getServletContext() {
            // Unlike Tomcat's StandardContext, which returns the ApplicationContext's own facade,
            // this hands out a host Context built once over that same ApplicationContext. The
            // superclass call is kept only because it creates the ApplicationContext in the
            // protected field that the new facade wraps.
            if (facade == null) {
                super.getServletContext();
                facade = new Context(context, this);
            }
            return facade;
        }
    }

    /**
     * Starts the web application with the given classes on 127.0.0.1 at the port (0: any free
     * port); a failed deployment is thrown.
     */
    public static Launcher start(int port, Class<?>... classes) throws Exception {
        Launcher launcher = new Launcher();
        launcher.doStart(port, new LinkedHashSet<>(Arrays.asList(classes)));
        return launcher;
    }

    private void doStart(int port, Set<Class<?>> classes) throws Exception {
        File base = Files.createTempDirectory("launcher").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");

        standardContext.setName("ROOT");
        standardContext.setPath("");
        standardContext.setDocBase(base.getAbsolutePath());
        // The application's classes are those beside the launcher, whatever loaded it.
        standardContext.setParentClassLoader(Launcher.class.getClassLoader());
        standardContext.addLifecycleListener(new Tomcat.FixContextListener());
        tomcat.getHost().addChild(standardContext);

        Tomcat.addServlet(standardContext, "default", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain");
                resp.getWriter().print("default servlet");
            }
        });
        standardContext.addServletMappingDecoded("/", "default");

        for (ServletContainerInitializer sci : ServiceLoader.load(ServletContainerInitializer.class)) {
            if (sci.getClass().getName().startsWith("jeus.websocket.")) {
                standardContext.addServletContainerInitializer((c, ctx) -> {
                    try {
                        sci.onStartup(c, ctx);
                    } catch (ServletException e) {
                        deploymentFailure = e;
                        throw e;
                    }
                }, classes);
            }
        }
        standardContext.addServletContainerInitializer((c, ctx) -> ctx.addListener(new HostDuties()), null);

        tomcat.start();
        if (deploymentFailure != null) {
            tomcat.stop();
            tomcat.destroy();
            throw deploymentFailure;
        }
        getContext().setContextInitialized(true);
    }

    /**
     * The host's calls into the WebSocket server container: the end of an HTTP session and the
     * end of the web application.
     */
    private class HostDuties implements HttpSessionListener, ServletContextListener {
        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
            WebSocketServerContainer container = getServerContainer();
            if (container != null) {
                container.closeAuthenticatedSession(se.getSession().getId());
            }
        }

        @Override
        public void contextDestroyed(ServletContextEvent sce) {
            WebSocketServerContainer container = getServerContainer();
            if (container != null) {
                container.destroy();
            }
        }
    }

    public Context getContext() {
        return (Context) standardContext.getServletContext();
    }

    public StandardContext getStandardContext() {
        return standardContext;
    }

    public WebSocketServerContainer getServerContainer() {
        return (WebSocketServerContainer) getContext().getAttribute(SERVER_CONTAINER);
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * java jeus.server.Launcher PORT [ENDPOINT_CLASS...]: the example echo endpoint when no class
     * is given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Class<?>[] classes = new Class<?>[Math.max(1, args.length - 1)];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = Class.forName(args.length > 1 ? args[i + 1] : "example.EchoEndpoint");
        }
        Launcher launcher = start(port, classes);
        // Stopping the launcher stops the web application.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                launcher.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Listening on http://127.0.0.1:" + launcher.getPort() + "/");
        launcher.tomcat.getServer().await();
    }
}
