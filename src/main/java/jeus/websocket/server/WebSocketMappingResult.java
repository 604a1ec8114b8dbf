package jeus.websocket.server;

import java.util.Map;

import javax.websocket.server.ServerEndpointConfig;

/**
 * The endpoint config a request path maps to, with the path parameters taken from it.
 */
public class WebSocketMappingResult {

    private final ServerEndpointConfig config;
    private final Map<String, String> pathParams;

    public WebSocketMappingResult(ServerEndpointConfig config, Map<String, String> pathParams) {
        this.config = config;
        this.pathParams = pathParams;
    }

    public ServerEndpointConfig getConfig() {
        return config;
    }

    public Map<String, String> getPathParams() {
        return pathParams;
    }
}
