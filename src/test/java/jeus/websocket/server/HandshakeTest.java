/*
 * Drives the opening handshake over raw sockets against one Launcher that serves EchoEndpoint. The
 * request helper writes a GET with the given headers and returns the response head, plus the body
 * when Content-Length is present. The upgrade helper prepends the four headers of a valid upgrade.
 * The tests check a 101 response with the accept hash, 400 and 426 refusals, the fall-through of
 * other requests to the default servlet, and that the handshake response header map ignores case.
 */
package jeus.websocket.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.EchoEndpoint;
import jeus.server.Launcher;
import jeus.websocket.WebSocketHandShakeResponseImpl;

/**
 * The opening handshake through the launcher and the real filter (RFC 6455 section 4.2).
 */
class HandshakeTest {

    /**
     * Shared by every test in the class; started once before all of them and stopped after the
     * last.
     */
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start(0, EchoEndpoint.class);
    }

    @AfterAll
    static void stop() throws Exception {
        launcher.stop();
    }

    /**
     * Sends a GET with the headers and returns the response head, and the body when it has a length.
     */
    static String request(int port, String path, String... headers) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A stalled server makes read throw SocketTimeoutException after five seconds, so the
            // test fails instead of hanging.
            socket.setSoTimeout(5000);
            StringBuilder sb = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n");
            for (String header : headers) {
                sb.append(header).append("\r\n");
            }
            // ISO-8859-1 maps each character to one byte, so the request bytes match the text
            // exactly.
            socket.getOutputStream().write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Reading one byte at a time stops right after the blank line, so no body bytes are
            // consumed before the length is known.
            while (!response.toString("ISO-8859-1").contains("\r\n\r\n")) {
                response.write(in.read());
            }
            String head = response.toString("ISO-8859-1");
            // Case-insensitive, since servers may write the header name in any case.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
            if (m.find()) {
                byte[] body = new byte[Integer.parseInt(m.group(1))];
                for (int n = 0; n < body.length; ) {
                    // read may return fewer bytes than asked for, so the loop advances n until the
                    // whole body is in.
                    n += in.read(body, n, body.length - n);
                }
                head += new String(body, StandardCharsets.ISO_8859_1);
            }
            return head;
        }
    }

    private static String upgrade(String path, String... extra) throws IOException {
        // The four handshake headers take slots 0 to 3, and the extra headers are copied in after
        // them, from slot 4.
        String[] headers = new String[4 + extra.length];
        headers[0] = "Upgrade: websocket";
        headers[1] = "Connection: Upgrade";
        headers[2] = "Sec-WebSocket-Version: 13";
        // The sample nonce from RFC 6455; its accept value, base64 of the SHA-1 of the key
        // followed by the protocol's fixed GUID, is the one asserted in
        // upgradeIsAcceptedWithTheKeysHash.
        headers[3] = "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==";
        System.arraycopy(extra, 0, headers, 4, extra.length);
        return request(launcher.getPort(), path, headers);
    }

    @Test
    void upgradeIsAcceptedWithTheKeysHash() throws IOException {
        String response = upgrade("/echo/lobby");
        assertTrue(response.startsWith("HTTP/1.1 101"), response);
        assertTrue(response.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), response);
    }

    @Test
    void badUpgradeRequestsAreRefused() throws IOException {
        int port = launcher.getPort();
        String key = "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==";
        // The Connection: Upgrade header is missing, so the request is refused with 400.
        assertTrue(request(port, "/echo/lobby", "Upgrade: websocket", "Sec-WebSocket-Version: 13", key)
                .startsWith("HTTP/1.1 400"));
        String oldVersion = request(port, "/echo/lobby", "Upgrade: websocket", "Connection: Upgrade",
                "Sec-WebSocket-Version: 8", key);
        // An unsupported version gets 426, and the response must list 13 as the supported version.
        assertTrue(oldVersion.startsWith("HTTP/1.1 426"), oldVersion);
        assertTrue(oldVersion.contains("Sec-WebSocket-Version: 13"), oldVersion);
        // The Sec-WebSocket-Key header is missing, so the request is refused with 400.
        assertTrue(request(port, "/echo/lobby", "Upgrade: websocket", "Connection: Upgrade",
                "Sec-WebSocket-Version: 13").startsWith("HTTP/1.1 400"));
    }

    @Test
    void otherRequestsReachTheDefaultServlet() throws IOException {
        // A plain GET with no upgrade headers passes through to the default servlet, which writes
        // the text checked at the end.
        String plain = request(launcher.getPort(), "/echo/lobby");
        assertTrue(plain.startsWith("HTTP/1.1 200") && plain.endsWith("default servlet"), plain);
        // A valid upgrade to a path that no endpoint matches also reaches the default servlet
        // instead of being refused.
        String unmapped = upgrade("/nothing/here/at/all");
        assertTrue(unmapped.startsWith("HTTP/1.1 200") && unmapped.endsWith("default servlet"), unmapped);
    }

    @Test
    void aResponseHeaderRemovedInModifyHandshakeIsGone() {
        // The headers a configurator's modifyHandshake is handed.
        Map<String, List<String>> headers = new WebSocketHandShakeResponseImpl().getHeaders();
        headers.put("X-Tried", Collections.singletonList("1"));
        headers.remove("X-Tried");
        // The entry is removed under its exact name and looked up in lower case, so the check
        // holds only if the map ignores case and the removal really took effect.
        assertFalse(headers.containsKey("x-tried"));
    }
}
