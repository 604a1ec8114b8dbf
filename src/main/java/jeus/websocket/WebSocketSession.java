package jeus.websocket;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendResult;
import javax.websocket.SendHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.HandshakeRequest;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;
import jeus.websocket.logger.message.JeusMessage_WebSocketSession;

/**
 * One WebSocket connection, server or client side. It goes from OPEN to CLOSING when a close frame
 * is sent or received, and to CLOSED once the close handshake is over and nothing more is read; the
 * endpoint's onClose runs once, on the way out of OPEN.
 */
public class WebSocketSession implements Session {

    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.SESSION);

    private enum State {
        OPEN, CLOSING, CLOSED
    }

    private final Endpoint localEndpoint;
    private final WebSocketRemoteEndpointImplBase wsRemoteEndpoint;
    private final WebSocketContainerImpl webSocketContainer;
    private final String id;
    private final String loggableIdSuffix;
    private final List<Extension> negotiatedExtensions;
    private final String subProtocol;
    private final Map<String, String> pathParameters;
    private final boolean secure;
    private final Map<String, Object> userProperties;
    /** The config's decoders, created for this session only. */
    private final List<Decoder> decoders;

    private URI requestUri;
    private Map<String, List<String>> requestParameterMap = Collections.emptyMap();
    private String queryString;
    private Principal userPrincipal;
    private String httpSessionId;

    private volatile int maxBinaryMessageBufferSize;
    private volatile int maxTextMessageBufferSize;
    private volatile long maxIdleTimeout;
    private volatile long lastActive = System.currentTimeMillis();

    private final Object stateLock = new Object();
    private volatile State state = State.OPEN;
    /**
     * Set once the endpoint's onClose has run; from then on the application may only call close.
     * Not the state: the info stays readable during onClose, whenever the peer's answer arrives.
     */
    private volatile boolean closedForApplication;

    /** The handlers as the user added them, by the kind of message; guarded by itself. */
    private final Map<MessageHandlerResultType, MessageHandler> messageHandlers =
            new EnumMap<>(MessageHandlerResultType.class);
    private volatile MessageHandler textMessageHandler;
    private volatile MessageHandler binaryMessageHandler;
    private volatile MessageHandler.Whole<PongMessage> pongMessageHandler;

    private final Set<FutureToSendHandler> futures = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final BackgroundProcess idleCheck = new BackgroundProcess() {
        @Override
        public void backgroundProcess() {
            checkIdleTimeout();
        }
    };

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
        this.localEndpoint = localEndpoint;
        this.wsRemoteEndpoint = wsRemoteEndpoint;
        this.webSocketContainer = webSocketContainer;
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
        this.loggableIdSuffix = loggableIdSuffix;
        this.id = webSocketContainer.generateSessionId();

        // The remote endpoint knows its session before it builds the encoders, so it can name it.
        wsRemoteEndpoint.webSocketSession = this;
        wsRemoteEndpoint.setEncoders(endpointConfig);
        wsRemoteEndpoint.setSendTimeout(webSocketContainer.getDefaultAsyncSendTimeout());

        maxBinaryMessageBufferSize = webSocketContainer.getDefaultMaxBinaryMessageBufferSize();
        maxTextMessageBufferSize = webSocketContainer.getDefaultMaxTextMessageBufferSize();
        maxIdleTimeout = webSocketContainer.getDefaultMaxSessionIdleTimeout();
        // On the server the config is the per-session copy, so these properties are this session's.
        userProperties = endpointConfig.getUserProperties();

        if (handshakeRequest != null) {
            requestUri = handshakeRequest.getRequestURI();
            requestParameterMap = handshakeRequest.getParameterMap();
            queryString = handshakeRequest.getQueryString();
            userPrincipal = handshakeRequest.getUserPrincipal();
            Object httpSession = handshakeRequest.getHttpSession();
            if (httpSession != null) {
                httpSessionId = ((HttpSession) httpSession).getId();
            }
        }

        decoders = new ArrayList<>();
        for (Class<? extends Decoder> decoderClass : endpointConfig.getDecoders()) {
            Decoder decoder;
            try {
                decoder = decoderClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(
                        JeusMessage_WebSocketRemoteEndpoint._0009, decoderClass.getName()), e);
            }
            decoder.init(endpointConfig);
            decoders.add(decoder);
        }

        // Registered last, so a session that failed to build is never checked.
        webSocketContainer.registerBackgroundProcess(idleCheck);
        // The endpoint's onOpen follows on this thread, until the container registers the session.
        WebSocketRemoteEndpointImplBase.CALLBACK_SESSION.set(this);
    }

    /** The client's request URI. */
    void setRequestUri(URI requestUri) {
        this.requestUri = requestUri;
        this.queryString = requestUri.getRawQuery();
    }

    public String getLoggableId() {
        return loggableIdSuffix == null ? id : id + ", " + loggableIdSuffix;
    }

    /** The ID of the HTTP session the handshake ran under, or null. */
    public String getHttpSessionId() {
        return httpSessionId;
    }

    @Override
    public String toString() {
        return getLoggableId();
    }

    /**
     * The read side's close: a close frame from the peer, the end of the stream or a read error
     * (CLOSED_ABNORMALLY). Answers a peer's close frame, runs the endpoint's onClose once, leaves the
     * container and closes the connection; when this side started the close, only closes the
     * connection.
     */
    public void onClose(CloseReason closeReason) {
        if (logger.isLoggable(JeusMessage_WebSocketSession._0014_LEVEL)) {
            logger.log(JeusMessage_WebSocketSession._0014_LEVEL, JeusMessage_WebSocketSession._0014,
                    closeReason, getLoggableId());
        }
        boolean wasOpen;
        synchronized (stateLock) {
            if (state == State.CLOSED) {
                return;
            }
            wasOpen = state == State.OPEN;
            // From CLOSING this is the peer's answer to our close frame: only the connection is left.
            state = wasOpen ? State.CLOSING : State.CLOSED;
        }
        if (!wasOpen) {
            wsRemoteEndpoint.close();
            return;
        }
        boolean answer = closeReason.getCloseCode() != CloseCodes.CLOSED_ABNORMALLY;
        if (answer) {
            // The connection closes once the answer is written. The server's container writes it
            // only after the read callback on this thread returns, so nothing waits for it here.
            wsRemoteEndpoint.sendCloseMessage(onTheWire(closeReason), new SendHandler() {
                @Override
                public void onResult(SendResult result) {
                    if (!result.isOK()) {
                        logger.log(JeusMessage_WebSocketSession._0009_LEVEL, JeusMessage_WebSocketSession._0009,
                                result.getException());
                    }
                    wsRemoteEndpoint.close();
                }
            });
        }
        fireEndpointOnClose(closeReason);
        state = State.CLOSED;
        if (!answer) {
            wsRemoteEndpoint.close();
        }
    }

    /** Until the connection is closed, the frame reader keeps reading (the peer's close reply). */
    boolean isClosed() {
        return state == State.CLOSED;
    }

    Endpoint getLocal() {
        return localEndpoint;
    }

    /** Traffic in either direction keeps the session from its idle timeout. */
    void updateLastActive() {
        lastActive = System.currentTimeMillis();
    }

    /** A Whole&lt;String&gt; or Partial&lt;String&gt;, or null. */
    MessageHandler getTextMessageHandler() {
        return textMessageHandler;
    }

    /** A Whole&lt;ByteBuffer&gt; or Partial&lt;ByteBuffer&gt;, or null. */
    MessageHandler getBinaryMessageHandler() {
        return binaryMessageHandler;
    }

    MessageHandler.Whole<PongMessage> getPongMessageHandler() {
        return pongMessageHandler;
    }

    /** A future whose result a thread waits for; failed with _0015 if the session closes first. */
    void registerFuture(FutureToSendHandler future) {
        futures.add(future);
    }

    void unregisterFuture(FutureToSendHandler future) {
        futures.remove(future);
    }

    @Override
    public WebSocketContainer getContainer() {
        return webSocketContainer;
    }

    @Override
    public void addMessageHandler(MessageHandler handler) throws IllegalStateException {
        checkNotClosed();
        Class<?> type = Util.getMessageType(handler);
        if (type == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0011));
        }
        doAddMessageHandler(type, handler);
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) {
        checkNotClosed();
        doAddMessageHandler(clazz, handler);
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) {
        checkNotClosed();
        doAddMessageHandler(clazz, handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void doAddMessageHandler(Class<?> type, MessageHandler handler) {
        MessageHandlerResultType resultType = Util.getMessageHandlerResultType(type, decoders);
        if (resultType == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0006,
                    handler, type.getName()));
        }
        boolean whole = handler instanceof MessageHandler.Whole;
        if (resultType == MessageHandlerResultType.PONG && !whole) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0005));
        }
        // The frame reader only knows String, ByteBuffer and PongMessage; anything else is wrapped.
        MessageHandler wrapped = whole
                ? Util.wrapWholeHandler((Class) type, (MessageHandler.Whole) handler, decoders, this)
                : Util.wrapPartialHandler((Class) type, (MessageHandler.Partial) handler);
        if (wrapped == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0010,
                    handler, type.getName()));
        }
        synchronized (messageHandlers) {
            if (messageHandlers.containsKey(resultType)) {
                int code = resultType == MessageHandlerResultType.TEXT ? JeusMessage_WebSocketSession._0002
                        : resultType == MessageHandlerResultType.BINARY ? JeusMessage_WebSocketSession._0003
                        : JeusMessage_WebSocketSession._0004;
                throw new IllegalStateException(JeusMessageBundles.getMessage(code));
            }
            messageHandlers.put(resultType, handler);
            setWrappedHandler(resultType, wrapped);
        }
    }

    @SuppressWarnings("unchecked")
    private void setWrappedHandler(MessageHandlerResultType resultType, MessageHandler wrapped) {
        switch (resultType) {
            case TEXT:
                textMessageHandler = wrapped;
                break;
            case BINARY:
                binaryMessageHandler = wrapped;
                break;
            default:
                pongMessageHandler = (MessageHandler.Whole<PongMessage>) wrapped;
        }
    }

    @Override
    public Set<MessageHandler> getMessageHandlers() {
        checkNotClosed();
        synchronized (messageHandlers) {
            return Collections.unmodifiableSet(new HashSet<>(messageHandlers.values()));
        }
    }

    @Override
    public void removeMessageHandler(MessageHandler handler) {
        checkNotClosed();
        synchronized (messageHandlers) {
            for (Map.Entry<MessageHandlerResultType, MessageHandler> entry : messageHandlers.entrySet()) {
                if (entry.getValue() == handler) {
                    messageHandlers.remove(entry.getKey());
                    setWrappedHandler(entry.getKey(), null);
                    return;
                }
            }
        }
        throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0007,
                handler, getId()));
    }

    @Override
    public String getProtocolVersion() {
        return Constants.WS_VERSION;
    }

    @Override
    public String getNegotiatedSubprotocol() {
        // The API asks for the empty string when none was agreed.
        return subProtocol == null ? "" : subProtocol;
    }

    @Override
    public List<Extension> getNegotiatedExtensions() {
        return negotiatedExtensions;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean isOpen() {
        return state == State.OPEN;
    }

    @Override
    public long getMaxIdleTimeout() {
        return maxIdleTimeout;
    }

    @Override
    public void setMaxIdleTimeout(long milliseconds) {
        checkNotClosed();
        maxIdleTimeout = milliseconds;
    }

    @Override
    public void setMaxBinaryMessageBufferSize(int length) {
        checkNotClosed();
        maxBinaryMessageBufferSize = length;
    }

    @Override
    public int getMaxBinaryMessageBufferSize() {
        return maxBinaryMessageBufferSize;
    }

    @Override
    public void setMaxTextMessageBufferSize(int length) {
        checkNotClosed();
        maxTextMessageBufferSize = length;
    }

    @Override
    public int getMaxTextMessageBufferSize() {
        return maxTextMessageBufferSize;
    }

    @Override
    public RemoteEndpoint.Async getAsyncRemote() {
        checkNotClosed();
        return wsRemoteEndpoint.getAsyncRemote();
    }

    @Override
    public RemoteEndpoint.Basic getBasicRemote() {
        checkNotClosed();
        return wsRemoteEndpoint.getBasicRemote();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void close() throws IOException {
        close(new CloseReason(CloseCodes.NORMAL_CLOSURE, null));
    }

    /**
     * Sends the close frame (none for CLOSED_ABNORMALLY, which never goes on the wire) and runs the
     * endpoint's onClose; the connection stays open for the peer's answer unless nothing was sent.
     */
    @Override
    public void close(CloseReason closeReason) throws IOException {
        synchronized (stateLock) {
            if (state != State.OPEN) {
                return;
            }
            state = State.CLOSING;
        }
        boolean closeNow = closeReason.getCloseCode() == CloseCodes.CLOSED_ABNORMALLY
                || !sendCloseMessage(closeReason);
        fireEndpointOnClose(closeReason);
        if (closeNow) {
            state = State.CLOSED;
            wsRemoteEndpoint.close();
        }
    }

    /** Sends a close frame with the reason; false when that failed. */
    private boolean sendCloseMessage(CloseReason closeReason) {
        if (logger.isLoggable(JeusMessage_WebSocketSession._0013_LEVEL)) {
            logger.log(JeusMessage_WebSocketSession._0013_LEVEL, JeusMessage_WebSocketSession._0013, getLoggableId());
        }
        try {
            wsRemoteEndpoint.sendCloseMessage(onTheWire(closeReason));
            return true;
        } catch (IOException e) {
            logger.log(JeusMessage_WebSocketSession._0009_LEVEL, JeusMessage_WebSocketSession._0009, e);
            return false;
        }
    }

    /** 1005 means no code at all and must not be sent (RFC 6455 7.4.1), so it closes normally. */
    private static CloseReason onTheWire(CloseReason closeReason) {
        return closeReason.getCloseCode() == CloseCodes.NO_STATUS_CODE
                ? new CloseReason(CloseCodes.NORMAL_CLOSURE, null) : closeReason;
    }

    /** Runs the endpoint's onClose, then takes the session out of the container. */
    private void fireEndpointOnClose(CloseReason closeReason) {
        if (logger.isLoggable(JeusMessage_WebSocketSession._0012_LEVEL)) {
            logger.log(JeusMessage_WebSocketSession._0012_LEVEL, JeusMessage_WebSocketSession._0012,
                    localEndpoint.getClass().getName());
        }
        try {
            localEndpoint.onClose(this, closeReason);
        } catch (RuntimeException e) {
            // The session must still leave the container, so a failing onClose is only reported.
            localEndpoint.onError(this, e);
        }
        webSocketContainer.unregisterSession(localEndpoint, this);
        webSocketContainer.unregisterBackgroundProcess(idleCheck);

        // Threads still waiting for a send would otherwise wait for a write that never comes.
        if (!futures.isEmpty()) {
            SendResult failed = new SendResult(new IOException(
                    JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0015)));
            for (FutureToSendHandler future : futures) {
                future.onResult(failed);
            }
            futures.clear();
        }
        for (Decoder decoder : decoders) {
            decoder.destroy();
        }
        closedForApplication = true;
    }

    /** Closes with GOING_AWAY once nothing was read or written for the idle timeout. */
    private void checkIdleTimeout() {
        long timeout = maxIdleTimeout;
        if (timeout > 0 && isOpen() && System.currentTimeMillis() - lastActive > timeout) {
            logger.log(JeusMessage_WebSocketSession._0001_LEVEL, JeusMessage_WebSocketSession._0001, getLoggableId());
            try {
                close(new CloseReason(CloseCodes.GOING_AWAY,
                        JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0001, getId())));
            } catch (IOException e) {
                // close reports its own failures
            }
        }
    }

    /** A closed session refuses every call apart from close (Session javadoc). */
    private void checkNotClosed() {
        if (closedForApplication) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketSession._0008, getId()));
        }
    }

    @Override
    public URI getRequestURI() {
        return requestUri;
    }

    @Override
    public Map<String, List<String>> getRequestParameterMap() {
        return requestParameterMap;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    @Override
    public Set<Session> getOpenSessions() {
        checkNotClosed();
        return webSocketContainer.getOpenSessions(localEndpoint);
    }
}
