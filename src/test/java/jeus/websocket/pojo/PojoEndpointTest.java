/*
 * Deploys several annotated endpoints and an example echo endpoint through the launcher and checks
 * them with the project's client. Server-side lifecycle observations go into per-room queues in
 * events, which tests poll with a ten-second timeout, while replies come back through Peer's
 * queue. Holding's static latches stage two overlapping handshakes so path parameters can be
 * checked per connection. Further endpoint classes each break one deployment rule, and each is
 * started alone to check the message of the resulting DeploymentException.
 */
package jeus.websocket.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.ContainerProvider;
import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import example.EchoClient;
import example.EchoEndpoint;
import jeus.server.Launcher;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.message.JeusMessage_WebSocketContainer;
import jeus.websocket.logger.message.JeusMessage_WebSocketPojo;

/**
 * Annotated endpoints deployed through the launcher, reached with the project's client.
 */
class PojoEndpointTest {

    /** What the lifecycle methods of Life saw, by room. */
    static final Map<String, BlockingQueue<String>> events = new ConcurrentHashMap<>();
    /**
     * Started once for all tests with the valid endpoints only.
     */
    private static Launcher launcher;

    @ServerEndpoint("/life/{room}/{n}")
    public static class Life {
        /**
         * Path values arrive converted, room as a String and n as an int. The config is cast to
         * ServerEndpointConfig so getPath gives the template; for /life/lobby/7 this records "open
         * 7 /life/{room}/{n} true".
         */
        @OnOpen
        public void open(Session session, EndpointConfig config, @PathParam("room") String room, @PathParam("n") int n) {
            events(room).add("open " + n + " " + ((ServerEndpointConfig) config).getPath() + " " + session.isOpen());
        }

        /**
         * Parameters may come in any order. The returned String is sent back as the reply, for
         * example "hi lobby 7", and the text "throw" raises an exception that must reach error.
         */
        @OnMessage
        public String message(@PathParam("n") int n, String message, Session session) {
            if (message.equals("throw")) {
                throw new IllegalStateException("thrown");
            }
            return message + " " + session.getPathParameters().get("room") + " " + n;
        }

        /**
         * n is read from the session's map, where it stays the raw string, so it is "x" even when
         * the conversion to int failed.
         */
        @OnError
        public void error(Session session, @PathParam("room") String room, Throwable t) {
            events(room).add("error " + session.getPathParameters().get("n") + " " + t);
        }

        /**
         * A normal close with phrase "bye" records "close 1000 bye".
         */
        @OnClose
        public void close(@PathParam("room") String room, CloseReason reason, Session session) {
            events(room).add("close " + reason.getCloseCode().getCode() + " " + reason.getReasonPhrase());
        }
    }

    @ServerEndpoint("/kinds/plain")
    public static class Plain {
        /**
         * The 20000 limit admits the 10000-char text that onMessageTakesEachPayloadKind sends.
         */
        @OnMessage(maxMessageSize = 20000)
        public String text(String message) {
            return "String " + message.length();
        }

        @OnMessage
        public String binary(ByteBuffer message) {
            return "ByteBuffer " + message.remaining();
        }

        @OnMessage
        public String pong(PongMessage message) {
            return "PongMessage " + message.getApplicationData().remaining();
        }
    }

    @ServerEndpoint("/kinds/converted")
    public static class Converted {
        /**
         * "41" is converted to the int 41, so the answer is "int 42".
         */
        @OnMessage
        public String text(int message) {
            return "int " + (message + 1);
        }

        @OnMessage
        public String binary(byte[] message) {
            return "byte[] " + message.length;
        }
    }

    @ServerEndpoint("/kinds/streamed")
    public static class Streamed {
        @OnMessage
        public String text(Reader message) throws Exception {
            return "Reader " + new BufferedReader(message).readLine();
        }

        /**
         * "InputStream 3" is expected for a 3-byte message, so the whole payload must be available
         * when this runs.
         */
        @OnMessage
        public String binary(InputStream message) throws Exception {
            return "InputStream " + message.available();
        }
    }

    /** Answers the parts of a message, joined with "|", when the last one arrives. */
    @ServerEndpoint("/kinds/partial")
    public static class Partial {
        /**
         * Both builders grow across calls and are never cleared.
         */
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder binary = new StringBuilder();

        /**
         * Non-final parts return null and must produce no reply, since replies waits for exactly
         * one reply per send. "ab" and then "cd" give "ab|cd".
         */
        @OnMessage
        public String text(String part, boolean last) {
            text.append(part).append(last ? "" : "|");
            return last ? text.toString() : null;
        }

        /**
         * The boolean may come before the payload. Parts of 2 and 3 bytes give "2|3".
         */
        @OnMessage
        public String binary(boolean last, ByteBuffer part) {
            binary.append(part.remaining()).append(last ? "" : "|");
            return last ? binary.toString() : null;
        }
    }

    /** A type of the application's own. */
    public static class Shout {
        final String text;

        Shout(String text) {
            this.text = text;
        }
    }

    /** Named as both the decoder and the encoder of its endpoint. */
    public static class ShoutCoder implements Decoder.Text<Shout>, Encoder.Text<Shout> {
        /**
         * willDecode accepts every text, so any text message becomes a Shout, and encode turns
         * "hey" into "HEY!".
         */
        public Shout decode(String s) {
            return new Shout(s);
        }

        public boolean willDecode(String s) {
            return true;
        }

        public String encode(Shout shout) {
            return shout.text.toUpperCase() + "!";
        }

        public void init(EndpointConfig config) {
        }

        public void destroy() {
        }
    }

    @ServerEndpoint(value = "/kinds/decoded", decoders = ShoutCoder.class, encoders = ShoutCoder.class)
    public static class Decoded {
        @OnMessage
        public void text(Shout message, Session session) throws Exception {
            // sendObject goes through the endpoint's encoder, so the echo comes back upper-cased
            // with "!".
            session.getBasicRemote().sendObject(message);
        }
    }

    /** Holds the first handshake in its origin check until another connection has opened. */
    public static class Holding extends ServerEndpointConfig.Configurator {
        /**
         * These latches are static and count down once, so only the first handshake on a Slow path
         * in the test run is held.
         */
        static final CountDownLatch held = new CountDownLatch(1);
        static final CountDownLatch opened = new CountDownLatch(1);

        @Override
        public boolean checkOrigin(String originHeaderValue) {
            // The first caller counts held down, which tells the test its handshake is blocked,
            // then waits up to ten seconds for opened. Every call returns true, so no origin is
            // refused.
            if (held.getCount() > 0) {
                held.countDown();
                try {
                    opened.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return true;
        }
    }

    @ServerEndpoint(value = "/slow/{name}", configurator = Holding.class)
    public static class Slow {
        @OnOpen
        public void open(Session session, @PathParam("name") String name) {
            // Records the session's path parameter beside the injected one, and both must name the
            // same connection, for example "bbb bbb". Counting opened down releases the held
            // handshake.
            events("slow").add(session.getPathParameters().get("name") + " " + name);
            Holding.opened.countDown();
        }
    }

    /** The client: keeps the text it receives. */
    @ClientEndpoint
    public static class Peer {
        /**
         * Set by each open, so after a connect by class the test can reach the instance the
         * container created.
         */
        static volatile Peer opened;
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

        @OnOpen
        public void open() {
            opened = this;
        }

        @OnMessage
        public void message(String reply) {
            replies.add(reply);
        }

        /**
         * Returns null after ten seconds without a reply, which fails the caller's comparison.
         */
        String next() throws InterruptedException {
            return replies.poll(10, TimeUnit.SECONDS);
        }
    }

    // Each class below breaks one deployment rule.

    @ServerEndpoint("/bad")
    public static class TwoText {
        /**
         * Two text handlers, one taking String and one taking Reader.
         */
        @OnMessage
        public void message(String message) {
        }

        @OnMessage
        public void other(Reader message) {
        }
    }

    @ServerEndpoint("/bad")
    public static class ErrorWithoutThrowable {
        @OnError
        public void error(Session session) {
        }
    }

    @ServerEndpoint("/bad")
    public static class TwoPayloads {
        @OnMessage
        public void message(String message, ByteBuffer other) {
        }
    }

    @ServerEndpoint("/bad")
    public static class LastWithReader {
        /**
         * A boolean last parameter combined with a Reader payload.
         */
        @OnMessage
        public void message(Reader message, boolean last) {
        }
    }

    @ServerEndpoint("/bad")
    public static class UnknownParameter {
        @OnOpen
        public void open(Session session, String unknown) {
        }
    }

    @ServerEndpoint("/bad")
    public static class NotPublic {
        @OnMessage
        void message(String message) {
        }
    }

    /**
     * One send against the basic remote; the throws clause lets the lambdas in the tests call
     * sending methods that declare checked exceptions.
     */
    interface Send {
        void to(RemoteEndpoint.Basic remote) throws Exception;
    }

    static BlockingQueue<String> events(String room) {
        return events.computeIfAbsent(room, r -> new LinkedBlockingQueue<>());
    }

    @BeforeAll
    static void start() throws Exception {
        // Only valid endpoints are deployed here; each rule-breaking class is started alone in
        // pojoBreakingARuleIsNotDeployed.
        launcher = Launcher.start(0, EchoEndpoint.class, Life.class, Plain.class, Converted.class, Streamed.class,
                Partial.class, Decoded.class, Slow.class);
    }

    @AfterAll
    static void stop() throws Exception {
        launcher.stop();
    }

    /** Connects the @ClientEndpoint instance or class to the path. */
    static Session connect(Object client, String path) throws Exception {
        URI uri = URI.create("ws://127.0.0.1:" + launcher.getPort() + path);
        // For a Class the container creates the endpoint instance, while an instance is used as it
        // is.
        return client instanceof Class ? ContainerProvider.getWebSocketContainer().connectToServer((Class<?>) client, uri)
                : ContainerProvider.getWebSocketContainer().connectToServer(client, uri);
    }

    static String event(String room) throws InterruptedException {
        return events(room).poll(10, TimeUnit.SECONDS);
    }

    /** Connects a Peer to the path, makes each send and collects the reply to each. */
    static List<String> replies(String path, Send... sends) throws Exception {
        // Collects exactly one reply per send, in order, and closes the session when done. A send
        // that draws no reply leaves null after ten seconds.
        Peer peer = new Peer();
        try (Session session = connect(peer, path)) {
            List<String> replies = new ArrayList<>();
            for (Send send : sends) {
                send.to(session.getBasicRemote());
                replies.add(peer.next());
            }
            return replies;
        }
    }

    static ByteBuffer bytes(int n) {
        return ByteBuffer.wrap(new byte[n]);
    }

    @Test
    void exampleClientPrintsTheEchoes() throws Exception {
        // Captures System.out as UTF-8 while the example client runs and restores it in finally,
        // even when the client fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            EchoClient.main(new String[]{"ws://127.0.0.1:" + launcher.getPort() + "/echo/lobby", "hello", "world"});
        } finally {
            System.setOut(out);
        }
        String nl = System.lineSeparator();
        // One line per message argument, each prefixed with the path's "lobby" segment.
        assertEquals("[lobby] hello" + nl + "[lobby] world" + nl, printed.toString("UTF-8"));
    }

    @Test
    void lifecycleMethodsGetTheirArguments() throws Exception {
        Peer peer = new Peer();
        Session session = connect(peer, "/life/lobby/7");
        assertEquals("open 7 /life/{room}/{n} true", event("lobby"));
        session.getBasicRemote().sendText("hi");
        assertEquals("hi lobby 7", peer.next());
        session.close(new CloseReason(CloseCodes.NORMAL_CLOSURE, "bye"));
        assertEquals("close 1000 bye", event("lobby"));
    }

    @Test
    void errorsReachOnError() throws Exception {
        try (Session session = connect(new Peer(), "/life/errors/7")) {
            assertEquals("open 7 /life/{room}/{n} true", event("errors"));
            session.getBasicRemote().sendText("throw");
            // The exception thrown by message must reach error, and it is compared through its
            // toString.
            assertEquals("error 7 " + new IllegalStateException("thrown"), event("errors"));
        }
        // "x" cannot be converted to the int n of open, so error receives a DecodeException
        // without any message being sent.
        try (Session session = connect(new Peer(), "/life/errors/x")) {
            assertEquals("error x " + new DecodeException("x", JeusMessageBundles.getMessage(
                    JeusMessage_WebSocketPojo._0006, "x", "int")), event("errors"));
        }
    }

    @Test
    void onMessageTakesEachPayloadKind() throws Exception {
        // 10000 NUL chars replaced by 'x', under Plain's 20000 text limit.
        String large = new String(new char[10000]).replace('\0', 'x');
        assertEquals(Arrays.asList("String 10000", "ByteBuffer 3", "PongMessage 2"), replies("/kinds/plain",
                r -> r.sendText(large), r -> r.sendBinary(bytes(3)), r -> r.sendPong(bytes(2))));
        assertEquals(Arrays.asList("int 42", "byte[] 3"), replies("/kinds/converted",
                r -> r.sendText("41"), r -> r.sendBinary(bytes(3))));
        assertEquals(Arrays.asList("Reader hi", "InputStream 3"), replies("/kinds/streamed",
                r -> r.sendText("hi"), r -> r.sendBinary(bytes(3))));
        assertEquals(Arrays.asList("ab|cd", "2|3"), replies("/kinds/partial", r -> {
            r.sendText("ab", false);
            r.sendText("cd", true);
        }, r -> {
            r.sendBinary(bytes(2), false);
            r.sendBinary(bytes(3), true);
        }));
        assertEquals(Arrays.asList("HEY!"), replies("/kinds/decoded", r -> r.sendText("hey")));
    }

    @Test
    void pathParametersStayWithTheirOwnConnection() throws Exception {
        // The aaa handshake runs on its own thread and blocks in Holding.checkOrigin. Once held
        // reaches zero, bbb connects and opens, which releases aaa. Each open must see its own
        // name, which checks that path parameters stay per connection instead of on the endpoint's
        // shared config.
        FutureTask<Session> aaa = new FutureTask<>(() -> connect(new Peer(), "/slow/aaa"));
        new Thread(aaa).start();
        assertTrue(Holding.held.await(10, TimeUnit.SECONDS));
        try (Session bbb = connect(new Peer(), "/slow/bbb"); Session held = aaa.get(10, TimeUnit.SECONDS)) {
            assertEquals("bbb bbb", event("slow"));
            assertEquals("aaa aaa", event("slow"));
        }
    }

    @Test
    void clientEndpointPojosConnectAsInstanceOrClass() throws Exception {
        // The same Peer type connects once as an instance and once as a class.
        for (Object client : new Object[]{new Peer(), Peer.class}) {
            try (Session session = connect(client, "/life/client/1")) {
                session.getBasicRemote().sendText("hi");
                // Peer.opened reaches the instance that is open now, which for the class case is
                // the one the container created.
                assertEquals("hi client 1", Peer.opened.next());
            }
        }
        // Life is not a @ClientEndpoint, so connecting it is refused with _0011 naming the class.
        DeploymentException e = assertThrows(DeploymentException.class, () -> connect(Life.class, "/life/client/1"));
        assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0011, Life.class.getName()),
                e.getMessage());
    }

    /**
     * Pairs the endpoint class with the bundle message built from the code and arguments.
     */
    static Arguments violation(Class<?> endpointClass, int code, Object... args) {
        return Arguments.of(endpointClass, JeusMessageBundles.getMessage(code, args));
    }

    static Stream<Arguments> violations() throws Exception {
        return Stream.of(
                violation(TwoText.class, JeusMessage_WebSocketPojo._0019, OnMessage.class.getName(), TwoText.class.getName()),
                violation(ErrorWithoutThrowable.class, JeusMessage_WebSocketPojo._0005, "error",
                        ErrorWithoutThrowable.class.getName()),
                violation(TwoPayloads.class, JeusMessage_WebSocketPojo._0007, "message", TwoPayloads.class.getName()),
                violation(LastWithReader.class, JeusMessage_WebSocketPojo._0014, "message", LastWithReader.class.getName()),
                violation(UnknownParameter.class, JeusMessage_WebSocketPojo._0022, String.class.getName(), "open",
                        UnknownParameter.class.getName()),
                violation(NotPublic.class, JeusMessage_WebSocketPojo._0024,
                        NotPublic.class.getDeclaredMethod("message", String.class)));
    }

    @ParameterizedTest
    @MethodSource("violations")
    void pojoBreakingARuleIsNotDeployed(Class<?> endpointClass, String message) {
        // Launcher.start reports a failed deployment as a ServletException whose root cause must
        // be the DeploymentException with the expected message.
        ServletException e = assertThrows(ServletException.class, () -> Launcher.start(0, endpointClass));
        assertEquals(message, assertInstanceOf(DeploymentException.class, e.getRootCause()).getMessage());
    }
}
