package jeus.websocket;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * The WebSocket container: session defaults, the open sessions of each endpoint, the background
 * processing and the client side (connectToServer). The server container extends it, the client
 * provider creates it directly.
 */
public class WebSocketContainerImpl implements WebSocketContainer {

    /**
     * @param server true for a web application's container, false for a client container
     */
    public WebSocketContainerImpl(boolean server) {
    }

    @Override
    public long getDefaultAsyncSendTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAsyncSendTimeout(long timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getDefaultMaxSessionIdleTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDefaultMaxSessionIdleTimeout(long timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDefaultMaxBinaryMessageBufferSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDefaultMaxBinaryMessageBufferSize(int max) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDefaultMaxTextMessageBufferSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDefaultMaxTextMessageBufferSize(int max) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Extension> getInstalledExtensions() {
        return Collections.emptySet();
    }

    @Override
    public Session connectToServer(Object annotatedEndpointInstance, URI path) throws DeploymentException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectToServer(Endpoint endpoint, ClientEndpointConfig clientEndpointConfig, URI path)
            throws DeploymentException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectToServer(Class<? extends Endpoint> endpoint, ClientEndpointConfig clientEndpointConfig, URI path)
            throws DeploymentException, IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Counts the opened session among the open sessions of its endpoint (_0017).
     */
    protected void registerSession(Endpoint endpoint, WebSocketSession webSocketSession) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes a closed session (_0018).
     */
    protected void unregisterSession(Endpoint endpoint, WebSocketSession webSocketSession) {
        throw new UnsupportedOperationException();
    }

    /**
     * The open sessions connected to the same endpoint as the given one: the same endpoint class, or
     * for a POJO endpoint the same POJO class.
     */
    Set<Session> getOpenSessions(Endpoint endpoint) {
        throw new UnsupportedOperationException();
    }

    /**
     * A new session ID, unique within this container.
     */
    public String generateSessionId() {
        throw new UnsupportedOperationException();
    }

    protected String getWebSocketContainerName() {
        throw new UnsupportedOperationException();
    }

    /**
     * The period of the background processing in seconds.
     */
    protected int getMonitoringPeriod() {
        return 1;
    }

    /**
     * Runs the process every monitoring period from now on; the first registration starts the
     * container's daemon thread.
     */
    public void registerBackgroundProcess(BackgroundProcess process) {
        throw new UnsupportedOperationException();
    }

    public void unregisterBackgroundProcess(BackgroundProcess process) {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes every open session with GOING_AWAY (_0016) and stops the background processing.
     */
    public void destroy() {
        throw new UnsupportedOperationException();
    }
}
