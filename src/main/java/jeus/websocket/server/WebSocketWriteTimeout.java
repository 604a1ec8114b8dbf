package jeus.websocket.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.websocket.BackgroundProcess;

/**
 * Watches the server endpoints whose write is in progress and times out those whose expiry has
 * passed. The container's background processing runs it.
 */
public class WebSocketWriteTimeout implements BackgroundProcess {

    private final Set<WebSocketRemoteEndpointImplServer> endpoints = ConcurrentHashMap.newKeySet();

    @Override
    public void backgroundProcess() {
        long now = System.currentTimeMillis();
        for (WebSocketRemoteEndpointImplServer endpoint : endpoints) {
            if (endpoint.getTimeoutExpiry() < now) {
                unregister(endpoint);
                endpoint.onTimeout(true);
            }
        }
    }

    public void register(WebSocketRemoteEndpointImplServer endpoint) {
        endpoints.add(endpoint);
    }

    public void unregister(WebSocketRemoteEndpointImplServer endpoint) {
        endpoints.remove(endpoint);
    }
}
