/*
 * Negotiates subprotocols and extensions by the client's order of preference, accepts the
 * handshake whatever the origin, and creates endpoint instances through a public no-argument
 * constructor.
 */
package jeus.websocket.server;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The container's default configurator, which the API's own Configurator finds through
 * META-INF/services.
 */
public class DefaultServerEndpointConfigurator extends ServerEndpointConfig.Configurator {

    /**
     * The first subprotocol requested by the client that the endpoint supports, else "".
     */
    @Override
    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        // Client order wins. For example, requested [b, a] and supported [a, b] return "b". An
        // empty list returns "".
        for (String request : requested) {
            if (supported.contains(request)) {
                return request;
            }
        }
        return "";
    }

    /**
     * The requested extensions that are installed, in the client's order.
     */
    @Override
    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        // Matches on name only, and the client's own Extension object, with its parameters, is
        // returned. For example, installed [x] and requested [y, x] give [x].
        List<String> installedNames = new ArrayList<>();
        for (Extension extension : installed) {
            installedNames.add(extension.getName());
        }
        List<Extension> result = new ArrayList<>();
        for (Extension request : requested) {
            if (installedNames.contains(request.getName())) {
                result.add(request);
            }
        }
        return result;
    }

    @Override
    public boolean checkOrigin(String originHeaderValue) {
        return true;
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        try {
            return clazz.getConstructor().newInstance();
        } catch (InstantiationException e) {
            throw e;
        } catch (ReflectiveOperationException e) {
            // For other failures, such as no public no-argument constructor or a constructor that
            // threw, the cause is kept through initCause because InstantiationException has no
            // constructor that takes a cause.
            InstantiationException ie = new InstantiationException(clazz.getName());
            ie.initCause(e);
            throw ie;
        }
    }
}
