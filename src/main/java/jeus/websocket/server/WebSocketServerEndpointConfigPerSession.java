package jeus.websocket.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

import jeus.websocket.pojo.PojoEndpointServer;

/**
 * One session's view of a shared endpoint config: everything is the shared config's but the user
 * properties, which are a copy of its own and become the session's, with the path parameters of the
 * session's own mapping for a POJO endpoint.
 */
class WebSocketServerEndpointConfigPerSession implements ServerEndpointConfig {

    private final ServerEndpointConfig perEndpointConfig;
    private final Map<String, Object> userProperties;

    WebSocketServerEndpointConfigPerSession(ServerEndpointConfig perEndpointConfig, Map<String, String> pathParameters) {
        this.perEndpointConfig = perEndpointConfig;
        this.userProperties = new HashMap<>(perEndpointConfig.getUserProperties());
        this.userProperties.put(PojoEndpointServer.POJO_PATH_PARAM_KEY, pathParameters);
    }

    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        return perEndpointConfig.getEncoders();
    }

    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return perEndpointConfig.getDecoders();
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public Class<?> getEndpointClass() {
        return perEndpointConfig.getEndpointClass();
    }

    @Override
    public String getPath() {
        return perEndpointConfig.getPath();
    }

    @Override
    public List<String> getSubprotocols() {
        return perEndpointConfig.getSubprotocols();
    }

    @Override
    public List<Extension> getExtensions() {
        return perEndpointConfig.getExtensions();
    }

    /**
     * A config built without a configurator gets the API's one, which hands on to the container
     * default.
     */
    @Override
    public Configurator getConfigurator() {
        Configurator configurator = perEndpointConfig.getConfigurator();
        return configurator != null ? configurator : new Configurator();
    }
}
