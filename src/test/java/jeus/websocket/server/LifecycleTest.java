package jeus.websocket.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.Launcher;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolInfo;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketContainer;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;
import jeus.websocket.logger.message.JeusMessage_WebSocketSession;

/** Idle and write timeouts, the end of the web application and of authenticated HTTP sessions. */
class LifecycleTest {

    /** The server side of each connection, by the path's {name}. */
    static final Map<String, Ends> servers = new ConcurrentHashMap<>();
    /**
     * Started in start() for all tests except the stop test, which starts its own launcher so
     * stopping it leaves this one running.
     */
    private static Launcher launcher;

    static class Ends {
        /**
         * Completed by Life.onOpen and Life.onClose on container threads, so tests can wait for
         * them with a timeout.
         */
        final CompletableFuture<Session> opened = new CompletableFuture<>();
        final CompletableFuture<CloseReason> closed = new CompletableFuture<>();
    }

    static Ends server(String name) {
        // computeIfAbsent lets either the endpoint or the test create the entry first, and both
        // then see the same futures.
        return servers.computeIfAbsent(name, n -> new Ends());
    }

    static WebSocketSession opened(String name) throws Exception {
        // The cast exposes the container's session type for getId and getHttpSessionId.
        return (WebSocketSession) server(name).opened.get(10, SECONDS);
    }

    /** Echoes text; "idle" and "busy" time out after 1500 ms, "never" never. */
    public static class Life extends Endpoint {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
            String name = session.getPathParameters().get("name");
            // A timeout of 0 means the session never times out, so only idle and busy can be
            // closed for idling.
            session.setMaxIdleTimeout(name.equals("idle") || name.equals("busy") ? 1500 : 0);
            // Replies through the async remote, which sends on the container's async send pool.
            session.addMessageHandler(String.class, m -> session.getAsyncRemote().sendText(m));
            server(name).opened.complete(session);
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            server(session.getPathParameters().get("name")).closed.complete(closeReason);
        }
    }

    public static class App implements ServerApplicationConfig {
        @Override
        public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
            // The {area} segment accepts both life and secure, so the same endpoint serves open
            // and authenticated connections.
            return Collections.singleton(ServerEndpointConfig.Builder.create(Life.class, "/{area}/{name}").build());
        }

        @Override
        public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
            // Returns no annotated classes, so Life is deployed only through the config above,
            // although Launcher.start also receives it.
            return Collections.emptySet();
        }
    }

    static class Client extends Endpoint {
        final CompletableFuture<String> echo = new CompletableFuture<>();
        final CompletableFuture<CloseReason> closed = new CompletableFuture<>();
        /**
         * Set in onOpen; the tests read it after connect has returned.
         */
        Session session;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            this.session = session;
            // Only the first text message completes echo; later messages leave the completed
            // future unchanged.
            session.addMessageHandler(String.class, echo::complete);
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            closed.complete(closeReason);
        }
    }

    /** BASIC login of alice (password secret, role user) on /secure/*, each login with an HTTP session. */
    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start(0, App.class, Life.class);
        StandardContext context = launcher.getStandardContext();
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/secure/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("user");
        constraint.addCollection(collection);
        context.addConstraint(constraint);
        context.setRealm(new RealmBase() {
            @Override
            protected String getPassword(String username) {
                // Only alice has a password, so any other user name fails to log in.
                return "alice".equals(username) ? "secret" : null;
            }

            @Override
            protected Principal getPrincipal(String username) {
                // Reached only after a password check, so in practice only alice gets the user
                // role the constraint demands.
                return new GenericPrincipal(username, "secret", Collections.singletonList("user"));
            }
        });
        // Replaces the authenticator for no login that the context started with.
        for (Valve valve : context.getPipeline().getValves()) {
            if (valve instanceof Authenticator) {
                context.getPipeline().removeValve(valve);
            }
        }
        BasicAuthenticator authenticator = new BasicAuthenticator();
        // alwaysUseSession ties each login to an HTTP session, which gives
        // endOfAnHttpSessionClosesItsAuthenticatedSessions an HTTP session id to share and expire.
        authenticator.setAlwaysUseSession(true);
        context.getPipeline().addValve(authenticator);
    }

    @AfterAll
    static void stop() throws Exception {
        launcher.stop();
    }

    /** Connects as alice, with the cookie if any. */
    static Client connect(Launcher to, String path, String cookie) throws Exception {
        Client client = new Client();
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                headers.put("Authorization", Collections.singletonList("Basic YWxpY2U6c2VjcmV0")); // alice:secret
                // Without a cookie the login starts a new HTTP session; with one, the connection
                // joins that session.
                if (cookie != null) {
                    headers.put("Cookie", Collections.singletonList(cookie));
                }
            }
        }).build();
        ContainerProvider.getWebSocketContainer().connectToServer(client, config,
                URI.create("ws://127.0.0.1:" + to.getPort() + path));
        return client;
    }

    /** Both ends' onClose saw the reason. */
    static void assertClosed(CloseReason expected, Client client, String name) throws Exception {
        // Waits on the client's future and then on the server's, comparing code and phrase
        // separately.
        for (CompletableFuture<CloseReason> closed : Arrays.asList(client.closed, server(name).closed)) {
            CloseReason reason = closed.get(10, SECONDS);
            assertEquals(expected.getCloseCode(), reason.getCloseCode());
            assertEquals(expected.getReasonPhrase(), reason.getReasonPhrase());
        }
    }

    @Test
    void idleSessionsAreClosedUnlessBusyOrWithoutTimeout() throws Exception {
        // Taken before connecting, so closedAfter also counts the time spent on the handshakes.
        long start = System.currentTimeMillis();
        Client idle = connect(launcher, "/life/idle", null);
        Client busy = connect(launcher, "/life/busy", null);
        Client never = connect(launcher, "/life/never", null);
        // Records the moment the client's onClose fires for the idle connection.
        CompletableFuture<Long> closedAt = idle.closed.thenApply(r -> System.currentTimeMillis());
        // Traffic for longer than the timeout and two monitoring periods.
        while (System.currentTimeMillis() - start < 4000) {
            busy.session.getBasicRemote().sendText("tick");
            Thread.sleep(200);
        }
        long closedAfter = closedAt.get(10, SECONDS) - start;
        // No earlier than the 1500 ms timeout, and under 5000 ms to allow for the delay of the
        // monitoring period that notices it.
        assertTrue(closedAfter >= 1500 && closedAfter < 5000, "closed after " + closedAfter);
        // The idle close is GOING_AWAY, with message _0001 formatted with the server session's id.
        assertClosed(new CloseReason(CloseCodes.GOING_AWAY, JeusMessageBundles.getMessage(
                JeusMessage_WebSocketSession._0001, opened("idle").getId())), idle, "idle");
        assertTrue(busy.session.isOpen() && opened("busy").isOpen());
        assertTrue(never.session.isOpen() && opened("never").isOpen());
    }

    @Test
    void asyncSendToAPeerThatStopsReadingTimesOut() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", launcher.getPort())) {
            // Performs the handshake by hand and then never reads, so unread data fills the socket
            // buffers and the server's writes stall.
            socket.getOutputStream().write(("GET /life/stall HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            for (int matched = 0; matched < 4; ) {
                // Counts consecutive bytes that match CRLF CRLF and resets to 0 on any other byte,
                // so the loop ends just after the response head.
                matched = in.read() == "\r\n\r\n".charAt(matched) ? matched + 1 : 0;
            }
            Session session = opened("stall");
            // With a 500 ms send timeout, a send that cannot finish while the peer is not reading
            // fails after half a second.
            session.getAsyncRemote().setSendTimeout(500);
            SendResult result = new SendResult();
            // Up to 200 sends of 1 MiB (1 << 20 = 1048576 bytes), each awaited before the next and
            // stopping at the first failure, enough to overflow the buffers.
            for (int i = 0; i < 200 && result.isOK(); i++) {
                CompletableFuture<SendResult> sent = new CompletableFuture<>();
                session.getAsyncRemote().sendBinary(ByteBuffer.wrap(new byte[1 << 20]), sent::complete);
                result = sent.get(10, SECONDS);
            }
            // The failed send must report a SocketTimeoutException, and the server end must close
            // with CLOSED_ABNORMALLY.
            assertTrue(result.getException() instanceof SocketTimeoutException, String.valueOf(result.getException()));
            assertEquals(CloseCodes.CLOSED_ABNORMALLY, server("stall").closed.get(10, SECONDS).getCloseCode());
            assertFalse(session.isOpen());
        }
    }

    @Test
    void stoppingTheApplicationClosesSessionsAndStopsThreads() throws Exception {
        // A separate launcher, so stopping it does not disturb the shared one.
        Launcher other = Launcher.start(0, App.class, Life.class);
        WebSocketServerContainer container = other.getServerContainer();
        Client first = connect(other, "/life/down1", null);
        Client second = connect(other, "/life/down2", null);
        // The echo goes out through the async send pool.
        first.session.getBasicRemote().sendText("echo");
        assertEquals("echo", first.echo.get(10, SECONDS));
        // A run that takes a while, as closing a session can, is under way when the application stops.
        CompletableFuture<Thread> running = new CompletableFuture<>();
        // The task runs on a container thread and reports that thread, so the test can check it
        // has ended after stop.
        container.registerBackgroundProcess(() -> {
            running.complete(Thread.currentThread());
            // Busy for a second, interrupted or not.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                Thread.yield();
            }
        });
        Thread thread = running.get(10, SECONDS);
        other.stop();
        assertFalse(thread.isAlive());
        CloseReason goingAway = new CloseReason(CloseCodes.GOING_AWAY,
                JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0016));
        assertClosed(goingAway, first, "down1");
        assertClosed(goingAway, second, "down2");
        // The async send pool used by the echo above must terminate within ten seconds.
        assertTrue(container.getAsyncSendExecutor().awaitTermination(10, SECONDS));
    }

    @Test
    void endOfAnHttpSessionClosesItsAuthenticatedSessions() throws Exception {
        Client first = connect(launcher, "/secure/a1", null);
        // This login had no cookie, so it started a new HTTP session, whose id the second
        // connection then sends back.
        String id = opened("a1").getHttpSessionId();
        Client second = connect(launcher, "/secure/a2", "JSESSIONID=" + id);
        Client other = connect(launcher, "/secure/b", null);
        assertEquals(id, opened("a2").getHttpSessionId());
        // b logged in without a cookie and so belongs to a different HTTP session.
        assertNotEquals(id, opened("b").getHttpSessionId());

        // Expiring the shared HTTP session must close a1 and a2 with VIOLATED_POLICY and message
        // _0012, and leave b open.
        launcher.getStandardContext().getManager().findSession(id).expire();
        CloseReason ended = new CloseReason(CloseCodes.VIOLATED_POLICY,
                JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0012));
        assertClosed(ended, first, "a1");
        assertClosed(ended, second, "a2");
        assertTrue(other.session.isOpen() && opened("b").isOpen());
    }

    @Test
    void managementViewShowsConfigsAndTheAsyncSendPool() throws Exception {
        Client client = connect(launcher, "/life/managed", null);
        // The echo goes through the async send pool, so its threads exist before the snapshot is
        // taken.
        client.session.getBasicRemote().sendText("echo");
        assertEquals("echo", client.echo.get(10, SECONDS));
        ServerContainerManagementView view = launcher.getServerContainer();
        // The single programmatic config is the only one, so the first entry is its path.
        assertEquals("/{area}/{name}", view.getServerEndpointConfigs().iterator().next().getPath());
        ThreadPoolInfo pool = view.getSnapshotOfAsyncSendWorkerThreads(false);
        // The pool has at least one thread, and thread names start with WebSocketServer-.
        assertTrue(pool.getPoolSize() > 0 && pool.getThreads().get(0).startsWith("WebSocketServer-"));
    }
}
