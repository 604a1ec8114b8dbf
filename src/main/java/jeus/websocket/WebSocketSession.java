package jeus.websocket;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.HandshakeRequest;

/**
 * One WebSocket connection, server or client side.
 */
public class WebSocketSession implements Session {

    /**
     * @param handshakeRequest the server's handshake request, null on the client (which sets the
     *                         request URI with setRequestUri)
     * @param loggableIdSuffix the suffix of getLoggableId(), e.g. "peer=127.0.0.1:5000"
     */
    public WebSocketSession(Endpoint localEndpoint, WebSocketRemoteEndpointImplBase wsRemoteEndpoint,
                            WebSocketContainerImpl webSocketContainer, HandshakeRequest handshakeRequest,
                            List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
                            boolean secure, EndpointConfig endpointConfig, String loggableIdSuffix)
            throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    /** The client's request URI. */
    void setRequestUri(URI requestUri) {
        throw new UnsupportedOperationException();
    }

    public String getLoggableId() {
        throw new UnsupportedOperationException();
    }

    /** The ID of the HTTP session the handshake ran under, or null. */
    public String getHttpSessionId() {
        throw new UnsupportedOperationException();
    }

    /**
     * The read side's close: a close frame from the peer, the end of the stream or a read error
     * (CLOSED_ABNORMALLY). Answers a peer's close frame, runs the endpoint's onClose once, leaves the
     * container and closes the connection; when this side started the close, only closes the
     * connection.
     */
    public void onClose(CloseReason closeReason) {
        throw new UnsupportedOperationException();
    }

    /** Until the connection is closed, the frame reader keeps reading (the peer's close reply). */
    boolean isClosed() {
        throw new UnsupportedOperationException();
    }

    Endpoint getLocal() {
        throw new UnsupportedOperationException();
    }

    /** Traffic in either direction keeps the session from its idle timeout. */
    void updateLastActive() {
        throw new UnsupportedOperationException();
    }

    /** A Whole&lt;String&gt; or Partial&lt;String&gt;, or null. */
    MessageHandler getTextMessageHandler() {
        throw new UnsupportedOperationException();
    }

    /** A Whole&lt;ByteBuffer&gt; or Partial&lt;ByteBuffer&gt;, or null. */
    MessageHandler getBinaryMessageHandler() {
        throw new UnsupportedOperationException();
    }

    MessageHandler.Whole<PongMessage> getPongMessageHandler() {
        throw new UnsupportedOperationException();
    }

    /** A future whose result a thread waits for; failed with _0015 if the session closes first. */
    void registerFuture(FutureToSendHandler future) {
        throw new UnsupportedOperationException();
    }

    void unregisterFuture(FutureToSendHandler future) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebSocketContainer getContainer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addMessageHandler(MessageHandler handler) throws IllegalStateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<MessageHandler> getMessageHandlers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMessageHandler(MessageHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getNegotiatedSubprotocol() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Extension> getNegotiatedExtensions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSecure() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOpen() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getMaxIdleTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMaxIdleTimeout(long milliseconds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMaxBinaryMessageBufferSize(int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxBinaryMessageBufferSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMaxTextMessageBufferSize(int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxTextMessageBufferSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteEndpoint.Async getAsyncRemote() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RemoteEndpoint.Basic getBasicRemote() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close(CloseReason closeReason) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getRequestURI() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, List<String>> getRequestParameterMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getQueryString() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getPathParameters() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> getUserProperties() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Principal getUserPrincipal() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Session> getOpenSessions() {
        throw new UnsupportedOperationException();
    }
}
