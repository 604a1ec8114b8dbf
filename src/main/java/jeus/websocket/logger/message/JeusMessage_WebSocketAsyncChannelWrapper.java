/*
 * Catalogue of log messages for the asynchronous WebSocket channel wrapper, covering concurrent
 * reads and writes, SSLEngine wrap and unwrap status, buffer limits and trace output. Each message
 * is a trio sharing a numeric suffix: a mutable int code, a fixed Level and a text template. The
 * int fields get no value in this class, and the static block hands the class to
 * ErrorMsgManager.init when the class first initializes. Unlike the other message classes here,
 * this one does not extend JeusMessage.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

public class JeusMessage_WebSocketAsyncChannelWrapper {

    final static public String moduleName = "WebSocketWrapper";

    /**
     * Left at its default of 0 here, since no line in this class assigns it.
     */
    public static int _0001;
    public final static Level _0001_LEVEL = Level.WARNING;
    public final static String _0001_MSG = "Concurrent read operations are not permitted.";

    public static int _0002;
    public final static Level _0002_LEVEL = Level.WARNING;
    public final static String _0002_MSG = "Concurrent write operations are not permitted.";

    public static int _0003;
    public final static Level _0003_LEVEL = Level.INFO;
    public final static String _0003_MSG = "Failed to close channel cleanly.";

    public static int _0004;
    public final static Level _0004_LEVEL = Level.WARNING;
    public final static String _0004_MSG = "Unexpected Status of SSLEngineResult after a wrap() operation.";

    public static int _0005;
    public final static Level _0005_LEVEL = Level.WARNING;
    /**
     * Takes three values in order: bytes to write, buffer capacity and bytes already held; for
     * example 100, 64 and 10 fill in [100], [64] and [10].
     */
    public final static String _0005_MSG = "Buffer overflow. [{0}] bytes to write into a [{1}] byte buffer that already contained [{2}] bytes.";

    public static int _0006;
    public final static Level _0006_LEVEL = Level.WARNING;
    public final static String _0006_MSG = "Flag that indicates a write is in progress was found to be false (it should have been true) when trying to complete a write operation.";

    public static int _0007;
    public final static Level _0007_LEVEL = Level.WARNING;
    public final static String _0007_MSG = "Unexpected end of stream.";

    public static int _0008;
    public final static Level _0008_LEVEL = Level.WARNING;
    public final static String _0008_MSG = "Unexpected Status of SSLEngineResult after an unwrap() operation.";

    public static int _0009;
    public final static Level _0009_LEVEL = Level.WARNING;
    public final static String _0009_MSG = "Flag that indicates a read is in progress was found to be false (it should have been true) when trying to complete a read operation.";

    public static int _0010;
    public final static Level _0010_LEVEL = Level.WARNING;
    public final static String _0010_MSG = "The result [{0}] is too big to be expressed as an Integer.";

    public static int _0011;
    public final static Level _0011_LEVEL = Level.FINEST;
    /**
     * The closing separator follows {0} directly, with no newline of its own.
     */
    public final static String _0011_MSG = "WebSocket Header and Data Dump : \n===========\n{0}===========";

    public static int _0012;
    public final static Level _0012_LEVEL = Level.FINEST;
    /**
     * {0} prefixes the method name, so 0012 to 0014 trace doWrite, write and read calls on
     * whatever object the caller names.
     */
    public final static String _0012_MSG = "{0}.doWrite()";

    public static int _0013;
    public final static Level _0013_LEVEL = Level.FINEST;
    public final static String _0013_MSG = "{0}.write()";

    public static int _0014;
    public final static Level _0014_LEVEL = Level.FINEST;
    public final static String _0014_MSG = "{0}.read()";

    public static int _0015;
    public final static Level _0015_LEVEL = Level.FINEST;
    public final static String _0015_MSG = "SocketChannel[{0}] was closed.";


    static {
        ErrorMsgManager.init(JeusMessage_WebSocketAsyncChannelWrapper.class);
    }
}
