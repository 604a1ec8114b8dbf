/*
 * Catalogue of log messages for the WebSocket container, covering client connection setup (scheme,
 * host, SSL, HTTP upgrade and headers), endpoint creation, session registration and shutdown, and
 * checks on default buffer sizes, idle timeout and option values. Each message pairs a mutable int
 * code with a fixed Level and a template under one numeric suffix. The class extends JeusMessage.
 * Its static block passes the class to ErrorMsgManager.init when the class first initializes, and
 * that is the only code here that touches the int fields.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_WebSocketContainer extends JeusMessage {

    final static public String moduleName = "WebSocketContainer";

    public static int _0001;
    /**
     * SEVERE is used only for this entry in the class; every other entry is WARNING, INFO or
     * FINEST.
     */
    public final static Level _0001_LEVEL = Level.SEVERE;
    public final static String _0001_MSG = "Unable to create dedicated AsynchronousChannelGroup for WebSocket clients.";

    public static int _0002;
    public final static Level _0002_LEVEL = Level.WARNING;
    /**
     * Entries 0002 and 0004 both report an unsupported scheme; only 0004 also names ws and wss as
     * the accepted ones.
     */
    public final static String _0002_MSG = "The scheme [{0}] is not supported.";

    public static int _0003;
    public final static Level _0003_LEVEL = Level.WARNING;
    public final static String _0003_MSG = "No host was specified in URI.";

    public static int _0004;
    public final static Level _0004_LEVEL = Level.WARNING;
    public final static String _0004_MSG = "The requested scheme, [{0}], is not supported. The supported schemes are ws and wss.";

    public static int _0005;
    public final static Level _0005_LEVEL = Level.WARNING;
    public final static String _0005_MSG = "Unable to open a connection to the server.";

    public static int _0006;
    public final static Level _0006_LEVEL = Level.WARNING;
    public final static String _0006_MSG = "Unable to create SSLEngine to support SSL/TLS connections.";

    public static int _0007;
    public final static Level _0007_LEVEL = Level.WARNING;
    /**
     * {0} holds the whole header line that lacked a colon, and the text states that such a header
     * is skipped, not treated as a failure.
     */
    public final static String _0007_MSG = "Unable to parse HTTP header as no colon is present to delimit header name and header value in [{0}]. The header has been skipped.";

    public static int _0008;
    public final static Level _0008_LEVEL = Level.WARNING;
    public final static String _0008_MSG = "The HTTP response from the server [{0}] did not permit the HTTP upgrade to WebSocket.";

    public static int _0009;
    public final static Level _0009_LEVEL = Level.WARNING;
    public final static String _0009_MSG = "Sec-WebSocket-Protocol header must be one.";

    public static int _0010;
    public final static Level _0010_LEVEL = Level.WARNING;
    public final static String _0010_MSG = "The HTTP request to initiate the WebSocket connection failed.";

    public static int _0011;
    public final static Level _0011_LEVEL = Level.WARNING;
    public final static String _0011_MSG = "Cannot use POJO class [{0}] as it is not annotated with @ClientEndpoint.";

    public static int _0012;
    public final static Level _0012_LEVEL = Level.WARNING;
    public final static String _0012_MSG = "Failed to create the default configurator.";

    public static int _0013;
    public final static Level _0013_LEVEL = Level.WARNING;
    public final static String _0013_MSG = "Failed to create a local endpoint of type [{0}].";

    public static int _0014;
    public final static Level _0014_LEVEL = Level.WARNING;
    public final static String _0014_MSG = "It cannot accept the WebSocket request because your JVM security provider does not support SHA1 hash algorihtm.";

    public static int _0015;
    public final static Level _0015_LEVEL = Level.WARNING;
    public final static String _0015_MSG = "A background process failed.";

    public static int _0016;
    public final static Level _0016_LEVEL = Level.INFO;
    public final static String _0016_MSG = "The web application is undeploying.";

    public static int _0017;
    public final static Level _0017_LEVEL = Level.FINEST;
    /**
     * 0017 and 0018 form a FINEST pair that takes the session first and the endpoint second; for
     * example s1 and /chat give [s1] and [/chat].
     */
    public final static String _0017_MSG = "WebSocketSession[{0}] was registered in endpoint [{1}].";

    public static int _0018;
    public final static Level _0018_LEVEL = Level.FINEST;
    public final static String _0018_MSG = "WebSocketSession[{0}] was unregistered in endpoint [{1}].";

    public static int _0019;
    public final static Level _0019_LEVEL = Level.WARNING;
    public final static String _0019_MSG = "Session with ID [{0}] did not close cleanly.";

    public static int _0020;
    public final static Level _0020_LEVEL = Level.INFO;
    /**
     * Takes the container as {0} and a count as {1}; for example c1 and 3 give "[c1]. : the number
     * of remaining sessions = 3".
     */
    public final static String _0020_MSG = "Now starting to destroy the WebSocket container[{0}]. : the number of remaining sessions = {1}";

    public static int _0021;
    public final static Level _0021_LEVEL = Level.INFO;
    public final static String _0021_MSG = "The WebSocket client process is shutting down.";

    public static int _0023;
    public final static Level _0023_LEVEL = Level.INFO;
    /**
     * {0} is the configured size and {1} the system default that replaces it; 0024 has the same
     * form for binary buffers.
     */
    public final static String _0023_MSG = "DefaultMaxTextMessageBufferSize[{0}] is too big so that we adjust it to the system default[{1}].";

    public static int _0024;
    public final static Level _0024_LEVEL = Level.INFO;
    public final static String _0024_MSG = "DefaultMaxBinaryMessageBufferSize[{0}] is too big so that we adjust it to the system default[{1}].";

    public static int _0025;
    public final static Level _0025_LEVEL = Level.WARNING;
    /**
     * Unlike 0023 and 0024, the replacement value of 1000 ms is written into the text rather than
     * passed in, so the template takes only the configured timeout.
     */
    public final static String _0025_MSG = "DefaultMaxSessionIdleTimeout[{0}] is too small that it can cause performance problem. We adjust it to 1000 ms.";

    public static int _0026;
    public final static Level _0026_LEVEL = Level.INFO;
    public final static String _0026_MSG = "The key [{0}] does not have an entry. The current scope is {1}.";

    public static int _0027;
    public final static Level _0027_LEVEL = Level.INFO;
    /**
     * {0} names the option and {1} the rejected value, both without brackets.
     */
    public final static String _0027_MSG = "The {0} option has an invalid value of {1}.";

    static {
        ErrorMsgManager.init(JeusMessage_WebSocketContainer.class);
    }
}
