/*
 * Starts one launcher for the whole class with a programmatic echo endpoint, whose handler kind
 * comes from the {kind} path segment. The tests drive it with the project's client container and,
 * for protocol rules, with raw sockets that write hand-built frames. Server-side results reach the
 * tests through shared static state: the close-reason queues keyed by kind and the most recently
 * opened server session. Tests that read serverSession first wait for an echo on their own
 * connection, so the session they read is the one just opened.
 */
package jeus.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jeus.server.Launcher;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.message.JeusMessage_WebSocketContainer;

/**
 * Messages both ways between a programmatic server endpoint, deployed through the launcher, and the
 * project's client.
 */
class MessagingTest {

    /** The server sessions' close reasons by endpoint kind. */
    static final Map<String, BlockingQueue<CloseReason>> serverCloses = new ConcurrentHashMap<>();
    /**
     * Set by every ServerEcho.onOpen, so it holds the last server session opened by any test. It
     * is only meaningful right after an echo on the connection of interest.
     */
    static volatile Session serverSession;
    /**
     * Started once before all tests and stopped after them; its port builds every URI, raw sockets
     * included.
     */
    private static Launcher launcher;

    /** Echoes what its handler kind, the path's {kind}, receives. */
    public static class ServerEcho extends Endpoint {
        /**
         * Every kind may receive binary messages of up to 200000 bytes, but only "big" gets the
         * same limit for text. All other kinds keep the session's default text limit, which the
         * TOO_BIG case in largeTextIsPartialOrWithinTheBuffer relies on. A kind not listed, such
         * as "partial" or "dropped", falls to default and gets the two partial handlers.
         */
        @Override
        public void onOpen(Session session, EndpointConfig config) {
            serverSession = session;
            RemoteEndpoint.Basic remote = session.getBasicRemote();
            session.setMaxBinaryMessageBufferSize(200000);
            switch (session.getPathParameters().get("kind")) {
                case "big":
                    // After raising the text limit, "big" shares the whole-String echo of the
                    // cases below.
                    session.setMaxTextMessageBufferSize(200000);
                    // fall through
                case "string":
                case "close":
                case "raw":
                    session.addMessageHandler(String.class, m -> send(remote, m));
                    break;
                case "reader":
                    // Reads the text in chunks of up to 100 chars until the reader reports its
                    // end, then echoes it back as one text message.
                    session.addMessageHandler(Reader.class, r -> {
                        StringWriter w = new StringWriter();
                        char[] chars = new char[100];
                        for (int n; (n = read(r, chars)) > 0; ) {
                            w.write(chars, 0, n);
                        }
                        send(remote, w.toString());
                    });
                    break;
                case "bytebuffer":
                    session.addMessageHandler(ByteBuffer.class, m -> send(remote, m));
                    break;
                case "bytes":
                    session.addMessageHandler(byte[].class, m -> send(remote, ByteBuffer.wrap(m)));
                    break;
                case "stream":
                    // Reads the binary message one byte at a time until the stream returns -1,
                    // then echoes the collected bytes as one binary message.
                    session.addMessageHandler(InputStream.class, in -> {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        for (int b; (b = read(in)) >= 0; ) {
                            out.write(b);
                        }
                        send(remote, ByteBuffer.wrap(out.toByteArray()));
                    });
                    break;
                default:
                    // This state is created in each onOpen, so it belongs to one session. text
                    // collects the parts and pieces[0] counts them; a one-element array is used
                    // because a lambda can only capture effectively final locals. For the
                    // 100000-char text of largeTextIsPartialOrWithinTheBuffer the reply is
                    // "partial true 100000": more than one part arrived, and together they hold
                    // all 100000 chars.
                    StringBuilder text = new StringBuilder();
                    int[] pieces = new int[1];
                    session.addMessageHandler(String.class, (MessageHandler.Partial<String>) (part, last) -> {
                        text.append(part);
                        pieces[0]++;
                        if (last) {
                            send(remote, "partial " + (pieces[0] > 1) + " " + text.length());
                        }
                    });
                    // Only the last binary part is measured, so a 3-byte message sent whole
                    // answers "last 3".
                    session.addMessageHandler(ByteBuffer.class, (MessageHandler.Partial<ByteBuffer>) (part, last) -> {
                        if (last) {
                            send(remote, "last " + part.remaining());
                        }
                    });
            }
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            // Queued by kind so a test can poll the close reason of the endpoint kind it used.
            // closes creates the queue on first use, from either side.
            closes(session.getPathParameters().get("kind")).add(closeReason);
        }

        /**
         * Handler lambdas cannot throw checked exceptions, so these helpers and send rethrow I/O
         * failures as IllegalStateException.
         */
        private static int read(Reader r, char[] chars) {
            try {
                return r.read(chars);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static int read(InputStream in) {
            try {
                return in.read();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Dispatches on type: a String goes out as text, and anything else must be a ByteBuffer
         * and goes out as binary.
         */
        private static void send(RemoteEndpoint.Basic remote, Object message) {
            try {
                if (message instanceof String) {
                    remote.sendText((String) message);
                } else {
                    remote.sendBinary((ByteBuffer) message);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Deploys exactly one endpoint config, ServerEcho under /msg/{kind}, and ignores the scanned
     * classes. It offers only the "chat" subprotocol, and its configurator adds X-Handshake:
     * modified to each handshake response. Returning no annotated classes keeps scanned POJOs from
     * being deployed.
     */
    public static class App implements ServerApplicationConfig {
        @Override
        public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
            return Collections.singleton(ServerEndpointConfig.Builder.create(ServerEcho.class, "/msg/{kind}")
                    .subprotocols(Collections.singletonList("chat"))
                    .configurator(new ServerEndpointConfig.Configurator() {
                        @Override
                        public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request,
                                                    HandshakeResponse response) {
                            response.getHeaders().put("X-Handshake", Collections.singletonList("modified"));
                        }
                    }).build());
        }

        @Override
        public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
            return Collections.emptySet();
        }
    }

    /** The client side: collects what arrives. */
    static class Client extends Endpoint {
        final BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<CloseReason> closed = new CompletableFuture<>();
        Session session;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            this.session = session;
            // Raised so that the 100000-char echoes of the "big" and "partial" cases arrive whole
            // on the client instead of closing it.
            session.setMaxTextMessageBufferSize(200000);
            session.setMaxBinaryMessageBufferSize(200000);
            // Text, binary and pong messages all land in one queue in arrival order, so next()
            // returns whichever came first.
            session.addMessageHandler(String.class, messages::add);
            session.addMessageHandler(ByteBuffer.class, messages::add);
            session.addMessageHandler(PongMessage.class, messages::add);
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            closed.complete(closeReason);
        }

        /**
         * Waits up to ten seconds and returns null on timeout, which then fails the caller's
         * assertion instead of hanging the test.
         */
        Object next() throws InterruptedException {
            return messages.poll(10, TimeUnit.SECONDS);
        }
    }

    /**
     * computeIfAbsent makes the test and the server's onClose share one queue, whichever of them
     * asks first.
     */
    static BlockingQueue<CloseReason> closes(String kind) {
        return serverCloses.computeIfAbsent(kind, k -> new LinkedBlockingQueue<>());
    }

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start(0, App.class, ServerEcho.class);
    }

    @AfterAll
    static void stop() throws Exception {
        launcher.stop();
    }

    static URI uri(String path) {
        return URI.create("ws://127.0.0.1:" + launcher.getPort() + path);
    }

    static Client connect(String kind, ClientEndpointConfig config) throws Exception {
        Client client = new Client();
        // Callers use client.session straight after this returns, relying on onOpen having run by
        // then.
        ContainerProvider.getWebSocketContainer().connectToServer(client, config, uri("/msg/" + kind));
        return client;
    }

    static Client connect(String kind) throws Exception {
        return connect(kind, ClientEndpointConfig.Builder.create().build());
    }

    /**
     * The "string" and "reader" kinds echo text, and the others echo binary. The text holds a
     * two-byte and a three-byte UTF-8 character, so the round trip checks encoding and decoding
     * beyond ASCII.
     */
    @ParameterizedTest
    @ValueSource(strings = {"string", "reader", "bytebuffer", "bytes", "stream"})
    void wholeMessagesGoBothWays(String kind) throws Exception {
        Client client = connect(kind);
        if (kind.equals("string") || kind.equals("reader")) {
            client.session.getBasicRemote().sendText("h\u00e9llo \u20ac");
            assertEquals("h\u00e9llo \u20ac", client.next());
        } else {
            client.session.getBasicRemote().sendBinary(ByteBuffer.wrap(new byte[]{1, 2, 3}));
            ByteBuffer reply = (ByteBuffer) client.next();
            byte[] bytes = new byte[reply.remaining()];
            reply.get(bytes);
            assertArrayEquals(new byte[]{1, 2, 3}, bytes);
        }
        client.session.close();
    }

    @Test
    void largeTextIsPartialOrWithinTheBuffer() throws Exception {
        // The same 100000-char text goes to three kinds. "partial" takes it in parts. "big" has a
        // 200000 text limit and takes it whole. "string" keeps the default text limit, and the
        // expected outcome there is a TOO_BIG close.
        char[] chars = new char[100000];
        Arrays.fill(chars, 'x');
        String large = new String(chars);
        Client partial = connect("partial");
        partial.session.getBasicRemote().sendText(large);
        assertEquals("partial true 100000", partial.next());
        partial.session.getBasicRemote().sendBinary(ByteBuffer.wrap(new byte[3]));
        assertEquals("last 3", partial.next());

        Client big = connect("big");
        big.session.getBasicRemote().sendText(large);
        assertEquals(100000, ((String) big.next()).length());

        Client small = connect("string");
        try {
            small.session.getBasicRemote().sendText(large);
        } catch (IOException e) {
            // The server may close before the whole message is written.
        }
        assertEquals(CloseCodes.TOO_BIG, small.closed.get(10, TimeUnit.SECONDS).getCloseCode());
    }

    @Test
    void fragmentsStreamsWritersAndObjectsArriveWhole() throws Exception {
        Client client = connect("string");
        RemoteEndpoint.Basic remote = client.session.getBasicRemote();
        // The two fragments reach the server's whole-String handler as one message, so the echo is
        // "abcd".
        remote.sendText("ab", false);
        remote.sendText("cd", true);
        assertEquals("abcd", client.next());
        remote.sendObject("object");
        assertEquals("object", client.next());
        // An Integer with no encoder is sent as its decimal text, so the echo is "42".
        remote.sendObject(42);
        assertEquals("42", client.next());
        client.session.getAsyncRemote().sendText("future").get(10, TimeUnit.SECONDS);
        assertEquals("future", client.next());
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The SendHandler completes the future with the result's OK flag, and the echo is checked
        // after it.
        client.session.getAsyncRemote().sendText("handler", r -> result.complete(r.isOK()));
        assertTrue(result.get(10, TimeUnit.SECONDS));
        assertEquals("handler", client.next());

        Client big = connect("big");
        // Closing the writer ends the message, so 10000 NUL chars plus "end" arrive as one
        // 10003-char text. The "big" kind is used so that the text fits its 200000 limit.
        try (Writer writer = big.session.getBasicRemote().getSendWriter()) {
            writer.write(new char[10000]);
            writer.write("end");
        }
        assertEquals(10003, ((String) big.next()).length());
        Client binary = connect("bytebuffer");
        // Closing the stream ends one binary message of 10000 bytes, well within the 200000 binary
        // limit that every kind gets.
        try (OutputStream out = binary.session.getBasicRemote().getSendStream()) {
            out.write(new byte[10000]);
        }
        assertEquals(10000, ((ByteBuffer) binary.next()).remaining());
    }

    @Test
    void partialMessagesOfTwoSessionsDoNotWaitForEachOther() throws Exception {
        // first leaves a text message unfinished. second, sending on another thread, must start
        // its own partial message within ten seconds, which shows that an unfinished message
        // blocks only its own session. The final "ac" shows the fragments of the two sessions did
        // not mix.
        Client first = connect("string");
        Client second = connect("string");
        first.session.getBasicRemote().sendText("a", false);
        CompletableFuture.runAsync(() -> {
            try {
                second.session.getBasicRemote().sendText("b", false);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).get(10, TimeUnit.SECONDS);
        first.session.getBasicRemote().sendText("c", true);
        assertEquals("ac", first.next());
    }

    @Test
    void anInterruptedSendIsRefusedAndKeepsTheInterrupt() throws Exception {
        // With a partial message left open, a whole send from a thread whose interrupt flag is set
        // must fail with IllegalStateException. Thread.interrupted both reports that the flag is
        // still set and clears it on the pooled thread. The final "ac" shows that the refused "b"
        // joined nothing.
        Client client = connect("string");
        client.session.getBasicRemote().sendText("a", false);
        CompletableFuture<Boolean> interrupted = CompletableFuture.supplyAsync(() -> {
            Thread.currentThread().interrupt();
            assertThrows(IllegalStateException.class, () -> client.session.getBasicRemote().sendText("b"));
            return Thread.interrupted();
        });
        assertTrue(interrupted.get(10, TimeUnit.SECONDS));
        client.session.getBasicRemote().sendText("c", true);
        assertEquals("ac", client.next());
    }

    @Test
    void pingIsAnsweredWithTheSameBytes() throws Exception {
        Client client = connect("string");
        // The pong must carry the two application bytes of the ping back to the client's
        // PongMessage handler.
        client.session.getBasicRemote().sendPing(ByteBuffer.wrap(new byte[]{7, 8}));
        ByteBuffer data = ((PongMessage) client.next()).getApplicationData();
        assertEquals(ByteBuffer.wrap(new byte[]{7, 8}), data);
    }

    @Test
    void closeReachesTheOtherSide() throws Exception {
        // Two sessions on "close" let the test see one close from each side, counting open
        // sessions through the session that stays open.
        Client other = connect("close");
        // An echo shows that the server session is open and counted.
        other.session.getBasicRemote().sendText("counted");
        assertEquals("counted", other.next());
        Session otherServer = serverSession;
        Client client = connect("close");
        client.session.getBasicRemote().sendText("counted");
        assertEquals("counted", client.next());
        Session server = serverSession;
        // Counted through otherServer, which stays open. A drop of exactly one shows that the
        // closed session left the set of open sessions.
        int open = otherServer.getOpenSessions().size();
        client.session.close(new CloseReason(CloseCodes.NORMAL_CLOSURE, "bye"));
        CloseReason reason = closes("close").poll(10, TimeUnit.SECONDS);
        assertEquals(CloseCodes.NORMAL_CLOSURE, reason.getCloseCode());
        assertEquals("bye", reason.getReasonPhrase());
        assertFalse(client.session.isOpen());
        assertFalse(server.isOpen());
        assertEquals(open - 1, otherServer.getOpenSessions().size());

        // Next comes a server-initiated close, and the client's onClose must see the same code and
        // phrase.
        otherServer.close(new CloseReason(CloseCodes.NORMAL_CLOSURE, "bye"));
        reason = other.closed.get(10, TimeUnit.SECONDS);
        assertEquals(CloseCodes.NORMAL_CLOSURE, reason.getCloseCode());
        assertEquals("bye", reason.getReasonPhrase());
    }

    /** Opens a raw connection to the endpoint of the kind. */
    static Socket rawConnection(String kind) throws IOException {
        // Writes a version-13 upgrade request by hand with a fixed key, then consumes the response
        // up to the blank line after its headers. The next byte read is then the first frame.
        Socket socket = new Socket("127.0.0.1", launcher.getPort());
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(("GET /msg/" + kind + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        // matched counts how many bytes of "\r\n\r\n" have been seen in a row, and any other byte
        // resets it to 0.
        for (int matched = 0; matched < 4; ) {
            matched = in.read() == "\r\n\r\n".charAt(matched) ? matched + 1 : 0;
        }
        return socket;
    }

    /** Sends a final frame of the opcode with the payload, masked or not; returns the close frame's code. */
    static int closeCodeFor(int opcode, byte[] payload, boolean masked) throws IOException {
        try (Socket socket = rawConnection("raw")) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // The first byte is the FIN bit 0x80 plus the opcode, so opcode 1 gives 0x81, a final
            // text frame.
            frame.write(0x80 | opcode);
            int maskBit = masked ? 0x80 : 0;
            // Lengths under 126 fit the 7-bit field. Longer ones write 126 and then a 16-bit
            // big-endian length; for example, 9000 gives 126, then 35 and 40 (35 * 256 + 40 =
            // 9000).
            if (payload.length < 126) {
                frame.write(maskBit | payload.length);
            } else {
                frame.write(maskBit | 126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xff);
            }
            if (masked) {
                // A masked frame carries a four-byte masking key between the length and the
                // payload.
                frame.write(new byte[4]);
            }
            frame.write(payload);
            socket.getOutputStream().write(frame.toByteArray());
            InputStream in = socket.getInputStream();
            // The reply must be a final close frame, 0x88. Its next byte, the payload length, is
            // skipped, and the two after it are the close code, high byte first.
            assertEquals(0x88, in.read());
            in.read();
            return (in.read() << 8) | in.read();
        }
    }

    @Test
    void protocolViolationsCloseTheConnection() throws Exception {
        // Four bad frames are sent: an unmasked client frame, a text payload the server must
        // reject with 1007, a 9000-byte text over the raw kind's default text limit, and a close
        // frame carrying 1005.
        assertEquals(1002, closeCodeFor(1, "hi".getBytes(StandardCharsets.UTF_8), false));
        assertEquals(1007, closeCodeFor(1, new byte[]{(byte) 0xc3, 0x28}, true));
        assertEquals(1009, closeCodeFor(1, new byte[9000], true));
        // 1005 names the absence of a code and is never sent.
        assertEquals(1002, closeCodeFor(8, new byte[]{0x03, (byte) 0xed}, true));
        // The four server-side closes give only three distinct codes, because the unmasked frame
        // and the 1005 close both end as PROTOCOL_ERROR.
        Set<CloseReason.CloseCode> serverCodes = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            serverCodes.add(closes("raw").poll(10, TimeUnit.SECONDS).getCloseCode());
        }
        assertEquals(new HashSet<>(Arrays.asList(CloseCodes.PROTOCOL_ERROR, CloseCodes.NOT_CONSISTENT,
                CloseCodes.TOO_BIG)), serverCodes);
    }

    @Test
    void droppedConnectionEndsTheServerSessionAbnormally() throws Exception {
        // The socket closes right after the handshake with no close frame, so the server must end
        // the session as CLOSED_ABNORMALLY. "dropped" falls to ServerEcho's default branch.
        rawConnection("dropped").close();
        assertEquals(CloseCodes.CLOSED_ABNORMALLY, closes("dropped").poll(10, TimeUnit.SECONDS).getCloseCode());
    }

    @Test
    void subprotocolAndHandshakeHeadersAreNegotiated() throws Exception {
        CompletableFuture<Map<String, List<String>>> headers = new CompletableFuture<>();
        // The client prefers "x" and then "chat"; the server offers only "chat", so both sides
        // must report "chat".
        Client client = connect("string", ClientEndpointConfig.Builder.create()
                .preferredSubprotocols(Arrays.asList("x", "chat"))
                .configurator(new ClientEndpointConfig.Configurator() {
                    @Override
                    public void afterResponse(HandshakeResponse hr) {
                        headers.complete(hr.getHeaders());
                    }
                }).build());
        // The echo shows that the server session is open.
        client.session.getBasicRemote().sendText("open");
        assertEquals("open", client.next());
        assertEquals("chat", client.session.getNegotiatedSubprotocol());
        assertEquals("chat", serverSession.getNegotiatedSubprotocol());
        // The server put "X-Handshake", but the lookup is "x-handshake", so the client's header
        // map is expected to hold header names in lower case.
        assertEquals(Collections.singletonList("modified"), headers.get().get("x-handshake"));
    }

    @Test
    void failedConnectionsAreDeploymentExceptions() throws Exception {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // The socket is bound and closed at once, leaving a local port it no longer holds, so the
        // connection attempt is expected to be refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures are checked: a port with nothing listening, an http scheme, and a path
        // with no endpoint, where the server answers 200 instead of upgrading. Each must be a
        // DeploymentException whose message is the bundle text filled with the offending scheme or
        // status line.
        DeploymentException e = assertThrows(DeploymentException.class, () -> container.connectToServer(
                new Client(), ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + closedPort + "/msg/string")));
        assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0005), e.getMessage());
        e = assertThrows(DeploymentException.class, () -> container.connectToServer(
                new Client(), ClientEndpointConfig.Builder.create().build(), URI.create("http://127.0.0.1:" + launcher.getPort() + "/msg/string")));
        assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0004, "http"), e.getMessage());
        e = assertThrows(DeploymentException.class, () -> container.connectToServer(
                new Client(), ClientEndpointConfig.Builder.create().build(), uri("/unmapped")));
        assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0008, "HTTP/1.1 200 "), e.getMessage());
    }
}
