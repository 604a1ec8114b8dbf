/*
 * At web application start-up, receives the classes matching @HandlesTypes, creates a
 * WebSocketServerContainer, publishes it as the standard ServerContainer attribute and deploys
 * endpoints. Concrete classes are sorted into application configs, programmatic Endpoint
 * subclasses and @ServerEndpoint classes. Without any ServerApplicationConfig, every annotated
 * class is deployed and Endpoint subclasses are not. With configs, only what they return is
 * deployed, merged across all configs. Any deployment, reflection or runtime failure destroys the
 * container and fails start-up.
 */
package jeus.websocket.server;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * Creates a web application's WebSocket server container at start-up, publishes it as the
 * ServerContainer attribute and deploys the application's endpoints.
 */
@HandlesTypes({ServerEndpoint.class, ServerApplicationConfig.class, Endpoint.class})
public class WebSocketServerContainerInitializer implements ServletContainerInitializer {

    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.SERVER);

    @Override
    public void onStartup(Set<Class<?>> clazzes, ServletContext ctx) throws ServletException {
        // Returns before any container is created, so the ServerContainer attribute stays unset.
        if (clazzes == null || clazzes.isEmpty()) {
            logger.log(JeusMessage_WebSocketServer._0026_LEVEL, JeusMessage_WebSocketServer._0026);
            return;
        }
        logger.log(JeusMessage_WebSocketServer._0027_LEVEL, JeusMessage_WebSocketServer._0027, clazzes);

        WebSocketServerContainer serverContainer = new WebSocketServerContainer(ctx);
        // Published before deployment begins.
        ctx.setAttribute("javax.websocket.server.ServerContainer", serverContainer);

        Set<ServerApplicationConfig> applicationConfigs = new HashSet<>();
        Set<Class<? extends Endpoint>> endpointClasses = new HashSet<>();
        Set<Class<?>> annotatedClasses = new HashSet<>();
        try {
            for (Class<?> clazz : clazzes) {
                // A class that is not skipped here may land in more than one of the three sets.
                if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                    continue;
                }
                if (ServerApplicationConfig.class.isAssignableFrom(clazz)) {
                    // Needs a public no-argument constructor; otherwise the
                    // ReflectiveOperationException fails start-up through the catch below.
                    applicationConfigs.add((ServerApplicationConfig) clazz.getConstructor().newInstance());
                }
                if (Endpoint.class.isAssignableFrom(clazz)) {
                    endpointClasses.add(clazz.asSubclass(Endpoint.class));
                }
                if (clazz.isAnnotationPresent(ServerEndpoint.class)) {
                    annotatedClasses.add(clazz);
                }
            }

            // In this branch endpointClasses is collected but never deployed.
            if (applicationConfigs.isEmpty()) {
                for (Class<?> annotatedClass : annotatedClasses) {
                    serverContainer.addEndpoint(annotatedClass);
                }
                return;
            }

            // The application's configs choose what is deployed.
            logger.log(JeusMessage_WebSocketServer._0031_LEVEL, JeusMessage_WebSocketServer._0031, applicationConfigs);
            Set<ServerEndpointConfig> endpointConfigs = new HashSet<>();
            Set<Class<?>> filteredAnnotatedClasses = new HashSet<>();
            for (ServerApplicationConfig applicationConfig : applicationConfigs) {
                // Each config sees every Endpoint subclass, and a null result counts as none.
                Set<ServerEndpointConfig> configs = applicationConfig.getEndpointConfigs(endpointClasses);
                if (configs != null) {
                    for (ServerEndpointConfig config : configs) {
                        logger.log(JeusMessage_WebSocketServer._0030_LEVEL, JeusMessage_WebSocketServer._0030,
                                config.getEndpointClass().getName(), config.getClass().getName());
                        endpointConfigs.add(config);
                    }
                }
                Set<Class<?>> classes = applicationConfig.getAnnotatedEndpointClasses(annotatedClasses);
                if (classes != null) {
                    // The union of what every config returns, so a class returned by two configs
                    // is added once.
                    filteredAnnotatedClasses.addAll(classes);
                }
            }
            if (endpointConfigs.isEmpty() && filteredAnnotatedClasses.isEmpty()) {
                // Only a warning; start-up continues with an empty container.
                logger.log(JeusMessage_WebSocketServer._0028_LEVEL, JeusMessage_WebSocketServer._0028, applicationConfigs);
            }
            // Programmatic configs are deployed before the annotated classes.
            for (ServerEndpointConfig config : endpointConfigs) {
                serverContainer.addEndpoint(config);
            }
            for (Class<?> annotatedClass : filteredAnnotatedClasses) {
                serverContainer.addEndpoint(annotatedClass);
            }
        } catch (DeploymentException | ReflectiveOperationException | RuntimeException e) {
            // The application does not start, so nothing else would stop the container's threads.
            serverContainer.destroy();
            // The cause is kept so the container reports the original failure.
            throw new ServletException(e);
        }
    }
}
