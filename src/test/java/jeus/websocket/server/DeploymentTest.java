/*
 * Tests endpoint deployment through Launcher.start and UriTemplate parsing and matching. A
 * deployment failure surfaces as a ServletException whose root cause is the DeploymentException,
 * and the deploymentFailure helper unwraps it. The cases cover two templates that collide, a class
 * handed over by a ServerApplicationConfig that lacks @ServerEndpoint, a configurator the
 * container cannot create, and addEndpoint called after start-up. The last two tests check which
 * path strings UriTemplate refuses and how it matches one template against another segment by
 * segment.
 */
package jeus.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.OnMessage;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import example.EchoEndpoint;
import jeus.server.Launcher;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * Deployment rules: what the initializer deploys, what addEndpoint refuses, and the path templates.
 */
class DeploymentTest {

    /**
     * Differs from SecondTemplate only in the variable's name, so both normalize to the same path
     * and deploying them together must fail.
     */
    @ServerEndpoint("/a/{x}")
    public static class FirstTemplate {
        @OnMessage
        public void onMessage(String message) {
        }
    }

    @ServerEndpoint("/a/{y}")
    public static class SecondTemplate {
        @OnMessage
        public void onMessage(String message) {
        }
    }

    public static class NotAnnotated {
    }

    /** Hands a class without @ServerEndpoint to the container. */
    public static class Config implements ServerApplicationConfig {
        @Override
        public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
            // Supplies no programmatic configs, so the failure in
            // classWithoutServerEndpointIsRefused comes from the annotated set below.
            return null;
        }

        @Override
        public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
            return Collections.singleton(NotAnnotated.class);
        }
    }

    public static class HiddenConfigurator extends ServerEndpointConfig.Configurator {
        /**
         * The private constructor keeps the container from instantiating this configurator, so
         * deploying WithHiddenConfigurator fails with message _0003, which names both classes.
         */
        private HiddenConfigurator() {
        }
    }

    @ServerEndpoint(value = "/hidden", configurator = HiddenConfigurator.class)
    public static class WithHiddenConfigurator {
        @OnMessage
        public void onMessage(String message) {
        }
    }

    private static DeploymentException deploymentFailure(Class<?>... classes) {
        // Launcher.start must throw, or assertThrows fails the test.
        ServletException e = assertThrows(ServletException.class, () -> Launcher.start(0, classes));
        // The cast throws ClassCastException, failing the test, if the root cause is not a
        // DeploymentException.
        return (DeploymentException) e.getRootCause();
    }

    @Test
    void templatesDifferingInNamesOnlyAreOnePath() {
        // Only the prefix up to "{" is checked because either template may be the one reported as
        // the duplicate.
        String message = deploymentFailure(FirstTemplate.class, SecondTemplate.class).getMessage();
        assertTrue(message.startsWith("Multiple Endpoints are not allowed to be mapped to the same path [/a/{"),
                message);
    }

    @Test
    void classWithoutServerEndpointIsRefused() {
        // The expected text is message _0002 formatted with the refused class's name, compared
        // exactly.
        assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0002, NotAnnotated.class.getName()),
                deploymentFailure(Config.class, EchoEndpoint.class).getMessage());
    }

    @Test
    void configuratorFailureNamesTheEndpointClass() {
        assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0003,
                HiddenConfigurator.class.getName(), WithHiddenConfigurator.class.getName()),
                deploymentFailure(WithHiddenConfigurator.class).getMessage());
    }

    @Test
    void noEndpointIsAddedAfterStartUp() throws Exception {
        Launcher launcher = Launcher.start(0, EchoEndpoint.class);
        try {
            // Once the launcher has started, addEndpoint must throw IllegalStateException carrying
            // message _0011.
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> launcher.getServerContainer().addEndpoint(FirstTemplate.class));
            assertEquals(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0011), e.getMessage());
        } finally {
            // Stops the launcher even when an assertion fails, so a server does not outlive the
            // test.
            launcher.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"a/b", "/a//b", "/a/", "/a/{b", "/a/x{b}", "/{a}/{a}"})
    void badPathsAreRefused(String path) {
        assertThrows(DeploymentException.class, () -> new UriTemplate(path));
    }

    @Test
    void templateMatchesSegmentBySegment() throws DeploymentException {
        UriTemplate template = new UriTemplate("/chat/{room}/{n}");
        Map<String, String> expected = new HashMap<>();
        expected.put("room", "lobby");
        expected.put("n", "7");
        // match maps each variable to the matching segment of the other template, here room to
        // lobby and n to 7.
        assertEquals(expected, template.match(new UriTemplate("/chat/lobby/7")));
        // A literal segment that differs (chat against talk) makes match return null rather than
        // an empty map.
        assertNull(template.match(new UriTemplate("/talk/lobby/7")));
        // A variable in the argument is matched as plain text, so room is bound to the literal
        // string {x}.
        assertEquals("{x}", template.match(new UriTemplate("/chat/{x}/7")).get("room"));
        // Normalized paths ignore variable names, so /chat/{a}/{b} and /chat/{room}/{n} normalize
        // alike, the same rule behind templatesDifferingInNamesOnlyAreOnePath.
        assertEquals(new UriTemplate("/chat/{a}/{b}").getNormalizedPath(), template.getNormalizedPath());
    }
}
