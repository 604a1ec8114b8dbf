package jeus.websocket;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.ClientEndpoint;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.security.encrypt.Base64Coder;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketContainer;
import jeus.websocket.pojo.PojoEndpointBase;
import jeus.websocket.pojo.PojoEndpointClient;

/**
 * The WebSocket container: session defaults, the open sessions of each endpoint, the background
 * processing and the client side (connectToServer). The server container extends it, the client
 * provider creates it directly.
 */
public class WebSocketContainerImpl implements WebSocketContainer {

    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.DEFAULT);

    /**
     * How long a client's blocking send waits, in milliseconds. Each step of the opening handshake
     * (connect, request, response) waits at most as long too, so a silent server cannot hang
     * connectToServer.
     */
    private static final long BLOCKING_SEND_TIMEOUT = 20000;

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** The smallest idle timeout accepted, in milliseconds (see _0025). */
    private static final long MIN_IDLE_TIMEOUT = 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** How long destroy waits for the interrupted background thread to end, in milliseconds. */
    private static final long BACKGROUND_STOP_WAIT = 5000;

    private volatile long defaultAsyncTimeout = -1;
    private volatile long defaultMaxSessionIdleTimeout = 0;
    private volatile int defaultMaxBinaryMessageBufferSize = DEFAULT_BUFFER_SIZE;
    private volatile int defaultMaxTextMessageBufferSize = DEFAULT_BUFFER_SIZE;

    /** Open sessions by endpoint class (the POJO's class for POJO endpoints); guarded by itself. */
    private final Map<Class<?>, Set<WebSocketSession>> endpointSessionMap = new HashMap<>();

    private final AtomicLong sessionIds = new AtomicLong();

    private final Set<BackgroundProcess> backgroundProcesses = new CopyOnWriteArraySet<>();
    private final Object backgroundLock = new Object();
    /** The running background thread; a thread that no longer finds itself here stops. */
    private volatile Thread backgroundThread;

    /**
     * @param server true for a web application's container, false for a client container
     */
    public WebSocketContainerImpl(boolean server) {
        // Nothing depends on the flag here: the server subclass overrides what differs (the
        // container name, the session IDs and the monitoring period).
    }

    @Override
    public long getDefaultAsyncSendTimeout() {
        return defaultAsyncTimeout;
    }

    @Override
    public void setAsyncSendTimeout(long timeout) {
        this.defaultAsyncTimeout = timeout;
    }

    @Override
    public long getDefaultMaxSessionIdleTimeout() {
        return defaultMaxSessionIdleTimeout;
    }

    @Override
    public void setDefaultMaxSessionIdleTimeout(long timeout) {
        // The idle check runs only once per monitoring period, so a very short timeout buys
        // nothing but work.
        if (timeout > 0 && timeout < MIN_IDLE_TIMEOUT) {
            logger.log(JeusMessage_WebSocketContainer._0025_LEVEL, JeusMessage_WebSocketContainer._0025, timeout);
            timeout = MIN_IDLE_TIMEOUT;
        }
        this.defaultMaxSessionIdleTimeout = timeout;
    }

    @Override
    public int getDefaultMaxBinaryMessageBufferSize() {
        return defaultMaxBinaryMessageBufferSize;
    }

    @Override
    public void setDefaultMaxBinaryMessageBufferSize(int max) {
        this.defaultMaxBinaryMessageBufferSize = max;
    }

    @Override
    public int getDefaultMaxTextMessageBufferSize() {
        return defaultMaxTextMessageBufferSize;
    }

    @Override
    public void setDefaultMaxTextMessageBufferSize(int max) {
        this.defaultMaxTextMessageBufferSize = max;
    }

    @Override
    public Set<Extension> getInstalledExtensions() {
        return Collections.emptySet();
    }

    @Override
    public Session connectToServer(Object annotatedEndpointInstance, URI path) throws DeploymentException, IOException {
        ClientEndpoint annotation = annotatedEndpointInstance.getClass().getAnnotation(ClientEndpoint.class);
        if (annotation == null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0011,
                    annotatedEndpointInstance.getClass().getName()));
        }
        Endpoint endpoint = new PojoEndpointClient(annotatedEndpointInstance, annotation.decoders());

        ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create()
                .preferredSubprotocols(Arrays.asList(annotation.subprotocols()))
                .encoders(Arrays.asList(annotation.encoders()))
                .decoders(Arrays.asList(annotation.decoders()));
        // The annotation's default is the API's Configurator itself, which the builder already
        // uses; the builder would keep a null, so it is only set for a configurator of its own.
        Class<? extends ClientEndpointConfig.Configurator> configuratorClass = annotation.configurator();
        if (!ClientEndpointConfig.Configurator.class.equals(configuratorClass)) {
            try {
                builder.configurator(configuratorClass.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0012), e);
            }
        }
        return connectToServer(endpoint, builder.build(), path);
    }

    @Override
    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException, IOException {
        return connectToServer((Object) newInstance(annotatedEndpointClass), path);
    }

    @Override
    public Session connectToServer(Class<? extends Endpoint> endpoint, ClientEndpointConfig clientEndpointConfig, URI path)
            throws DeploymentException, IOException {
        return connectToServer(newInstance(endpoint), clientEndpointConfig, path);
    }

    @Override
    public Session connectToServer(Endpoint endpoint, ClientEndpointConfig clientEndpointConfig, URI path)
            throws DeploymentException, IOException {
        String scheme = path.getScheme();
        if (!"ws".equalsIgnoreCase(scheme)) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0004, scheme));
        }
        String host = path.getHost();
        if (host == null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0003));
        }
        int port = path.getPort() == -1 ? 80 : path.getPort();

        ClientEndpointConfig.Configurator configurator = clientEndpointConfig.getConfigurator();
        if (configurator == null) {
            configurator = new ClientEndpointConfig.Configurator();
        }

        byte[] keyBytes = new byte[16];
        RANDOM.nextBytes(keyBytes);
        String key = Base64Coder.byteArrayToBase64(keyBytes);

        Map<String, List<String>> requestHeaders = createRequestHeaders(host, port, key, clientEndpointConfig);
        configurator.beforeRequest(requestHeaders);

        AsynchronousSocketChannel channel;
        try {
            channel = AsynchronousSocketChannel.open();
        } catch (IOException e) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0005), e);
        }

        boolean success = false;
        try {
            try {
                await(channel.connect(new InetSocketAddress(host, port)));
            } catch (IOException | UnresolvedAddressException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0005), e);
            }

            Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
            String statusLine;
            ByteBuffer leftover;
            try {
                ByteBuffer request = ByteBuffer.wrap(createRequest(path, requestHeaders));
                while (request.hasRemaining()) {
                    await(channel.write(request));
                }
                ByteBuffer response = readResponseHead(channel);
                int headEnd = response.limit();
                leftover = ByteBuffer.wrap(Arrays.copyOfRange(response.array(), headEnd, response.capacity()));
                statusLine = parseResponseHead(new String(response.array(), 0, headEnd, Constants.ISO_8859_1),
                        responseHeaders);
            } catch (IOException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0010), e);
            }

            WebSocketHandShakeResponseImpl handshakeResponse = new WebSocketHandShakeResponseImpl(responseHeaders);
            configurator.afterResponse(handshakeResponse);
            Map<String, List<String>> headers = handshakeResponse.getHeaders();

            if (!isSwitchingProtocols(statusLine)) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0008,
                        statusLine));
            }
            List<String> accept = headers.get("Sec-WebSocket-Accept");
            if (accept == null || accept.size() != 1 || !getWebSocketAccept(key).equals(accept.get(0))) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0010));
            }
            String subProtocol = "";
            List<String> protocols = headers.get("Sec-WebSocket-Protocol");
            if (protocols != null && !protocols.isEmpty()) {
                // One subprotocol, and one the client asked for (RFC 6455 4.1).
                if (protocols.size() > 1 || !clientEndpointConfig.getPreferredSubprotocols().contains(protocols.get(0))) {
                    throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0009));
                }
                subProtocol = protocols.get(0);
            }
            List<Extension> extensions = new ArrayList<>();
            List<String> extensionHeaders = headers.get("Sec-WebSocket-Extensions");
            if (extensionHeaders != null) {
                for (String extensionHeader : extensionHeaders) {
                    Util.parseExtensionHeader(extensions, extensionHeader);
                }
            }

            WebSocketRemoteEndpointImplClient remote = new WebSocketRemoteEndpointImplClient(channel, BLOCKING_SEND_TIMEOUT);
            WebSocketSession session = new WebSocketSession(endpoint, remote, this, null, extensions, subProtocol,
                    Collections.<String, String>emptyMap(), false, clientEndpointConfig, "server=" + host + ":" + port);
            session.setRequestUri(path);
            WebSocketFrameClient frame = new WebSocketFrameClient(leftover, channel, session);

            endpoint.onOpen(session, clientEndpointConfig);
            registerSession(endpoint, session);
            // Reading starts only now, so no message reaches the endpoint before onOpen.
            frame.startInputProcessing();
            success = true;
            return session;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0010), e);
        } finally {
            if (!success) {
                try {
                    channel.close();
                } catch (IOException e) {
                    // The connection failed already; nothing more to report.
                }
            }
        }
    }

    private static <T> T newInstance(Class<? extends T> clazz) throws DeploymentException {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0013,
                    clazz.getName()), e);
        }
    }

    /**
     * The headers of the upgrade request before the configurator sees them (RFC 6455 4.1).
     */
    private static Map<String, List<String>> createRequestHeaders(String host, int port, String key,
                                                                  ClientEndpointConfig config) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put("Host", single(port == 80 ? host : host + ":" + port));
        headers.put("Upgrade", single("websocket"));
        headers.put("Connection", single("upgrade"));
        headers.put("Sec-WebSocket-Key", single(key));
        headers.put("Sec-WebSocket-Version", single(Constants.WS_VERSION));

        List<String> subProtocols = config.getPreferredSubprotocols();
        if (subProtocols != null && !subProtocols.isEmpty()) {
            headers.put("Sec-WebSocket-Protocol", single(join(subProtocols)));
        }
        List<Extension> extensions = config.getExtensions();
        if (extensions != null && !extensions.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Extension extension : extensions) {
                StringBuilder sb = new StringBuilder(extension.getName());
                for (Extension.Parameter parameter : extension.getParameters()) {
                    sb.append("; ").append(parameter.getName());
                    if (parameter.getValue() != null) {
                        sb.append('=').append(parameter.getValue());
                    }
                }
                names.add(sb.toString());
            }
            headers.put("Sec-WebSocket-Extensions", single(join(names)));
        }
        return headers;
    }

    /** A mutable one-value list, so beforeRequest may change it. */
    private static List<String> single(String value) {
        List<String> values = new ArrayList<>(1);
        values.add(value);
        return values;
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    private static byte[] createRequest(URI path, Map<String, List<String>> headers) {
        StringBuilder sb = new StringBuilder("GET ");
        String rawPath = path.getRawPath();
        sb.append(rawPath == null || rawPath.isEmpty() ? "/" : rawPath);
        if (path.getRawQuery() != null) {
            sb.append('?').append(path.getRawQuery());
        }
        sb.append(" HTTP/1.1\r\n");
        // One line per value, as the configurator put them.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                sb.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        sb.append("\r\n");
        return sb.toString().getBytes(Constants.ISO_8859_1);
    }

    /**
     * Reads until the blank line that ends the response head. The returned buffer's array holds
     * the head in [0, limit) and the bytes read after it (the first frames) in [limit, capacity).
     */
    private static ByteBuffer readResponseHead(AsynchronousSocketChannel channel)
            throws IOException, InterruptedException {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        int headEnd;
        while ((headEnd = findHeadEnd(buffer.array(), buffer.position())) < 0) {
            if (!buffer.hasRemaining()) {
                ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2);
                buffer.flip();
                bigger.put(buffer);
                buffer = bigger;
            }
            if (await(channel.read(buffer)) < 0) {
                throw new EOFException();
            }
        }
        byte[] read = Arrays.copyOf(buffer.array(), buffer.position());
        ByteBuffer result = ByteBuffer.wrap(read);
        result.limit(headEnd);
        return result;
    }

    /** The index just after the first CRLF CRLF in bytes[0, length), or -1. */
    private static int findHeadEnd(byte[] bytes, int length) {
        for (int i = 3; i < length; i++) {
            if (bytes[i] == '\n' && bytes[i - 1] == '\r' && bytes[i - 2] == '\n' && bytes[i - 3] == '\r') {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Fills the headers from the response head (values of a repeated name are collected in order)
     * and returns its status line.
     */
    private static String parseResponseHead(String head, Map<String, List<String>> headers) {
        String[] lines = head.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            if (colon < 0) {
                logger.log(JeusMessage_WebSocketContainer._0007_LEVEL, JeusMessage_WebSocketContainer._0007, line);
                continue;
            }
            String name = line.substring(0, colon).trim();
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<>(1);
                headers.put(name, values);
            }
            values.add(line.substring(colon + 1).trim());
        }
        return lines[0];
    }

    /** "HTTP/1.1 101 Switching Protocols": only the status code counts. */
    private static boolean isSwitchingProtocols(String statusLine) {
        String[] parts = statusLine.split(" ");
        return parts.length > 1 && "101".equals(parts[1]);
    }

    private static String getWebSocketAccept(String key) throws DeploymentException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] digest = sha1.digest((key + Constants.WS_ACCEPT_GUID).getBytes(Constants.ISO_8859_1));
            return Base64Coder.byteArrayToBase64(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0014), e);
        }
    }

    /**
     * Waits for one step of the handshake; a failure becomes its IOException, the wait is bounded
     * by BLOCKING_SEND_TIMEOUT.
     */
    private static <T> T await(Future<T> future) throws IOException, InterruptedException {
        try {
            return future.get(BLOCKING_SEND_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new SocketTimeoutException();
        }
    }

    /**
     * Counts the opened session among the open sessions of its endpoint (_0017).
     */
    protected void registerSession(Endpoint endpoint, WebSocketSession webSocketSession) {
        // The endpoint's onOpen, which the session's construction began, is over.
        if (WebSocketRemoteEndpointImplBase.CALLBACK_SESSION.get() == webSocketSession) {
            WebSocketRemoteEndpointImplBase.CALLBACK_SESSION.remove();
        }
        // onOpen may already have closed the session (and unregistered it); counting it now would
        // keep it forever.
        if (!webSocketSession.isOpen()) {
            return;
        }
        Class<?> key = getEndpointKey(endpoint);
        synchronized (endpointSessionMap) {
            Set<WebSocketSession> sessions = endpointSessionMap.get(key);
            if (sessions == null) {
                sessions = new HashSet<>();
                endpointSessionMap.put(key, sessions);
            }
            sessions.add(webSocketSession);
        }
        if (logger.isLoggable(JeusMessage_WebSocketContainer._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketContainer._0017_LEVEL, JeusMessage_WebSocketContainer._0017,
                    webSocketSession.getLoggableId(), key.getName());
        }
    }

    /**
     * Removes a closed session (_0018).
     */
    protected void unregisterSession(Endpoint endpoint, WebSocketSession webSocketSession) {
        Class<?> key = getEndpointKey(endpoint);
        synchronized (endpointSessionMap) {
            Set<WebSocketSession> sessions = endpointSessionMap.get(key);
            if (sessions != null) {
                sessions.remove(webSocketSession);
                if (sessions.isEmpty()) {
                    endpointSessionMap.remove(key);
                }
            }
        }
        if (logger.isLoggable(JeusMessage_WebSocketContainer._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketContainer._0018_LEVEL, JeusMessage_WebSocketContainer._0018,
                    webSocketSession.getLoggableId(), key.getName());
        }
    }

    /**
     * The open sessions connected to the same endpoint as the given one: the same endpoint class, or
     * for a POJO endpoint the same POJO class.
     */
    Set<Session> getOpenSessions(Endpoint endpoint) {
        Set<Session> result = new HashSet<>();
        synchronized (endpointSessionMap) {
            Set<WebSocketSession> sessions = endpointSessionMap.get(getEndpointKey(endpoint));
            if (sessions != null) {
                for (WebSocketSession session : sessions) {
                    if (session.isOpen()) {
                        result.add(session);
                    }
                }
            }
        }
        return result;
    }

    /** Every POJO runs in its own PojoEndpoint instance, so POJO sessions are grouped by the POJO's class. */
    private static Class<?> getEndpointKey(Endpoint endpoint) {
        if (endpoint instanceof PojoEndpointBase) {
            return ((PojoEndpointBase) endpoint).getPojo().getClass();
        }
        return endpoint.getClass();
    }

    /**
     * A new session ID, unique within this container.
     */
    public String generateSessionId() {
        return Long.toHexString(sessionIds.incrementAndGet());
    }

    protected String getWebSocketContainerName() {
        return "WebSocketClientContainer";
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
        synchronized (backgroundLock) {
            backgroundProcesses.add(process);
            if (backgroundThread == null) {
                Thread thread = new Thread(this::runBackgroundProcesses,
                        getWebSocketContainerName() + "-BackgroundProcess");
                // A client program must be able to end while its container still exists.
                thread.setDaemon(true);
                backgroundThread = thread;
                thread.start();
            }
        }
    }

    public void unregisterBackgroundProcess(BackgroundProcess process) {
        synchronized (backgroundLock) {
            backgroundProcesses.remove(process);
            // With nothing left to run (a client whose sessions are closed), the thread ends after
            // its current sleep; the next registration starts another.
            if (backgroundProcesses.isEmpty()) {
                backgroundThread = null;
            }
        }
    }

    private void runBackgroundProcesses() {
        Thread current = Thread.currentThread();
        while (backgroundThread == current) {
            try {
                // Read each time: the server's period is only known once its constructor has run.
                Thread.sleep(getMonitoringPeriod() * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            for (BackgroundProcess process : backgroundProcesses) {
                try {
                    process.backgroundProcess();
                } catch (Throwable t) {
                    logger.log(JeusMessage_WebSocketContainer._0015_LEVEL, JeusMessage_WebSocketContainer._0015, t);
                }
            }
        }
    }

    /**
     * Closes every open session with GOING_AWAY (_0016) and stops the background processing, whose
     * thread has ended (or BACKGROUND_STOP_WAIT has passed) when this returns.
     */
    public void destroy() {
        List<WebSocketSession> sessions = new ArrayList<>();
        synchronized (endpointSessionMap) {
            for (Set<WebSocketSession> endpointSessions : endpointSessionMap.values()) {
                sessions.addAll(endpointSessions);
            }
        }
        logger.log(JeusMessage_WebSocketContainer._0020_LEVEL, JeusMessage_WebSocketContainer._0020,
                getWebSocketContainerName(), sessions.size());

        // Closing unregisters each session, hence the copy above.
        CloseReason goingAway = new CloseReason(CloseReason.CloseCodes.GOING_AWAY,
                JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0016));
        for (WebSocketSession session : sessions) {
            try {
                session.close(goingAway);
            } catch (Throwable t) {
                logger.log(JeusMessage_WebSocketContainer._0019_LEVEL, JeusMessage_WebSocketContainer._0019,
                        session.getId(), t);
            }
        }

        Thread thread;
        synchronized (backgroundLock) {
            thread = backgroundThread;
            backgroundThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            // The host checks for the application's threads as soon as this returns.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join(BACKGROUND_STOP_WAIT);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
