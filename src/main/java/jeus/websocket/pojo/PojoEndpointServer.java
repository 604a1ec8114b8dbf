/*
 * Opens a server-side POJO endpoint. Each call to onOpen gets the endpoint instance from the
 * configurator. It then reads the path parameters and the method mapping from the config's user
 * properties under two fixed keys. These are set on the base class before doOnOpen runs, and a log
 * line follows at the end.
 */
package jeus.websocket.pojo;

import java.util.Map;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.message.JeusMessage_WebSocketPojo;

public class PojoEndpointServer extends PojoEndpointBase {
    /**
     * Key in the endpoint config's user properties whose value onOpen casts to a map of path
     * parameter names to values.
     */
    public static final String POJO_PATH_PARAM_KEY = "jeus.websocket.pojo.PojoEndpoint.pathParams";
    /**
     * Key in the same user properties whose value onOpen casts to a PojoMethodMapping.
     */
    public static final String POJO_METHOD_MAPPING_KEY = "jeus.websocket.pojo.PojoEndpoint.methodMapping";

    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        // The cast assumes a server config; any other EndpointConfig throws ClassCastException
        // here.
        ServerEndpointConfig serverEndpointConfig = (ServerEndpointConfig) endpointConfig;
        Object pojo;
        try {
            // The instance is requested from the configurator on every open rather than reused
            // from a field of this class.
            pojo = serverEndpointConfig.getConfigurator().getEndpointInstance(serverEndpointConfig.getEndpointClass());
        } catch (InstantiationException e) {
            // A failed instantiation is rethrown unchecked, with the endpoint class in the message
            // and the original as cause.
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0017,
                    new Object[]{serverEndpointConfig.getEndpointClass()}), e);
        }
        setPojo(pojo);

        @SuppressWarnings("unchecked")
        Map<String, String> pathParameters =
                (Map<String, String>) serverEndpointConfig.getUserProperties().get(POJO_PATH_PARAM_KEY);
        setPathParameters(pathParameters);

        PojoMethodMapping methodMapping =
                (PojoMethodMapping) serverEndpointConfig.getUserProperties().get(POJO_METHOD_MAPPING_KEY);
        setMethodMapping(methodMapping);

        // This runs only after the pojo, path parameters and method mapping have all been set
        // above.
        doOnOpen(session, endpointConfig);

        if (logger.isLoggable(JeusMessage_WebSocketPojo._0034_LEVEL)) {
            logger.log(JeusMessage_WebSocketPojo._0034_LEVEL, JeusMessage_WebSocketPojo._0034, this,
                    pojo.getClass().getName(), session.getId());
        }
    }
}
