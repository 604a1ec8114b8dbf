/*
 * Catalogue of log messages for reading WebSocket frames. It covers protocol violations such as
 * reserved bits, unmasked client frames, fragmented or oversize control frames and invalid UTF-8,
 * as well as size limits against buffers and handlers and trace output. Levels split by purpose:
 * WARNING for faults in the frame or the I/O, INFO for dropped messages, FINER for header and
 * handler traces, and FINEST for byte dumps and processing steps. Each entry shares a numeric
 * suffix across an int code, a Level and a template, and the static block passes the class to
 * ErrorMsgManager.init when the class initializes.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_WebSocketFrame extends JeusMessage {

    final static public String moduleName = "WebSocketFrame";

    public static int _0001;
    public final static Level _0001_LEVEL = Level.WARNING;
    /**
     * {0} carries the reserved-bit value the client set; the text calls it unsupported by this
     * endpoint rather than invalid in general.
     */
    public final static String _0001_MSG = "The client frame set the reserved bits to [{0}] which was not supported by this endpoint.";

    public static int _0002;
    public final static Level _0002_LEVEL = Level.WARNING;
    public final static String _0002_MSG = "A fragmented control frame was received but control frames may not be fragmented.";

    public static int _0003;
    public final static Level _0003_LEVEL = Level.WARNING;
    public final static String _0003_MSG = "A WebSocket frame was sent with an unrecognised opCode of [{0}].";

    public static int _0004;
    public final static Level _0004_LEVEL = Level.WARNING;
    public final static String _0004_MSG = "A new message was started when a continuation frame was expected.";

    public static int _0005;
    public final static Level _0005_LEVEL = Level.WARNING;
    public final static String _0005_MSG = "The client frame was not masked but all client frames must be masked.";

    public static int _0006;
    public final static Level _0006_LEVEL = Level.WARNING;
    /**
     * {0} is the byte count given for conversion; a long holds 8 bytes, so counts above 8 cannot
     * fit.
     */
    public final static String _0006_MSG = "Too many bytes ([{0}]) were provided to be converted into a long.";

    public static int _0007;
    public final static Level _0007_LEVEL = Level.WARNING;
    /**
     * The 125-byte ceiling is written into the text, and only the actual payload size is passed as
     * {0}; for example 200 gives [200].
     */
    public final static String _0007_MSG = "A control frame was sent with a payload of size [{0}] which is larger than the maximum permitted of 125 bytes.";

    public static int _0008;
    public final static Level _0008_LEVEL = Level.WARNING;
    public final static String _0008_MSG = "A control frame was sent that did not have the fin bit set. Control frames are not permitted to use continuation frames.";

    public static int _0009;
    public final static Level _0009_LEVEL = Level.WARNING;
    /**
     * A one-byte close payload cannot hold the two-byte status code that any close reason follows,
     * which is why one byte alone is reported.
     */
    public final static String _0009_MSG = "The client sent a close frame with a single byte payload which is not valid.";

    public static int _0010;
    public final static Level _0010_LEVEL = Level.WARNING;
    public final static String _0010_MSG = "A WebSocket close frame was received with a close reason that contained invalid UTF-8 byte sequences.";

    public static int _0011;
    public final static Level _0011_LEVEL = Level.WARNING;
    public final static String _0011_MSG = "A WebSocket text frame was received that could not be decoded to UTF-8 because it contained invalid byte sequences.";

    public static int _0012;
    public final static Level _0012_LEVEL = Level.WARNING;
    /**
     * 0012 gives only the buffer size, while 0013 for binary data gives both the buffer size and
     * the message size.
     */
    public final static String _0012_MSG = "The decoded text message was too big for the incoming buffer. Buffer size: [{0}]";

    public static int _0013;
    public final static Level _0013_LEVEL = Level.WARNING;
    public final static String _0013_MSG = "Incoming buffer in binary message is small to process. Buffer size: [{0}], Message size: [{1}].";

    public static int _0014;
    public final static Level _0014_LEVEL = Level.WARNING;
    public final static String _0014_MSG = "New frame received after a close control frame.";

    public static int _0015;
    public final static Level _0015_LEVEL = Level.WARNING;
    /**
     * {0} is the message length and {1} the handler limit; for example 70000 against 65536 gives
     * [70000] and [65536].
     */
    public final static String _0015_MSG = "The message was [{0}] bytes long but the MessageHandler has a limit of [{1}] bytes.";

    public static int _0016;
    public final static Level _0016_LEVEL = Level.FINEST;
    /**
     * Takes three values in order: the read position, the write position, then the dump between
     * separator rows; 0029 is the same dump without the positions.
     */
    public final static String _0016_MSG = "Received bytes from the server : readPos={0}, writePos={1}\n===========\n{2}===========";

    /**
     * 0017, 0021 and 0022 together trace header parsing: the first byte, fin and opcode; then the
     * mask and initial length; then the real payload length from the remaining header.
     */
    public static int _0017;
    public final static Level _0017_LEVEL = Level.FINER;
    public final static String _0017_MSG = "processInitialHeader() : session[{0}], FirstByte[{1}], Fin[{2}], OpCode[{3}]";

    public static int _0018;
    public final static Level _0018_LEVEL = Level.FINEST;
    public final static String _0018_MSG = "appendPayloadToMessage() : Unmasked {0} bytes from the client.\n===========\n{1}===========";

    public static int _0019;
    public final static Level _0019_LEVEL = Level.FINEST;
    public final static String _0019_MSG = "{0}.complete() was called.";

    public static int _0020;
    public final static Level _0020_LEVEL = Level.WARNING;
    /**
     * Only {0} is filled from arguments, and the template ends after "by ".
     */
    public final static String _0020_MSG = "{0}.failed() was called by ";

    public static int _0021;
    public final static Level _0021_LEVEL = Level.FINER;
    public final static String _0021_MSG = "processInitialHeader() : session[{0}], mask[{1}], initial-payload-length[{2}]";

    public static int _0022;
    public final static Level _0022_LEVEL = Level.FINER;
    public final static String _0022_MSG = "processRemainingHeader() : session[{0}], real-payload-length[{1}]";

    public static int _0023;
    public final static Level _0023_LEVEL = Level.FINEST;
    public final static String _0023_MSG = "processData() of session[{0}] is processing.";

    public static int _0024;
    public final static Level _0024_LEVEL = Level.FINEST;
    public final static String _0024_MSG = "processDataControl() of session[{0}] is processing with opcode[{1}].";

    public static int _0025;
    public final static Level _0025_LEVEL = Level.FINEST;
    public final static String _0025_MSG = "processDataText() of session[{0}] is processing.";

    public static int _0026;
    public final static Level _0026_LEVEL = Level.FINEST;
    public final static String _0026_MSG = "processDataBinary() of session[{0}] is processing.";

    /**
     * 0027 reports an IOException on a session that was already closed, and 0028 reports one that
     * leads to closing it; both take only the session as {0}.
     */
    public static int _0027;
    public final static Level _0027_LEVEL = Level.WARNING;
    public final static String _0027_MSG = "IOException occurred because the session[{0}] was closed.";

    public static int _0028;
    public final static Level _0028_LEVEL = Level.WARNING;
    public final static String _0028_MSG = "IOException occurred so the session[{0}] will be closed.";

    public static int _0029;
    public final static Level _0029_LEVEL = Level.FINEST;
    public final static String _0029_MSG = "Received bytes from the server\n===========\n{0}===========";

    /**
     * 0030 to 0033 are INFO, so dropped messages, whether the cause is a missing handler or a zero
     * buffer size, appear at that level and not as warnings.
     */
    public static int _0030;
    public final static Level _0030_LEVEL = Level.INFO;
    public final static String _0030_MSG = "Ignoring the incoming text message because there's no text message handler. session=[{0}]";

    public static int _0031;
    public final static Level _0031_LEVEL = Level.INFO;
    public final static String _0031_MSG = "Ignoring the incoming text message because its buffer size is set to 0. session=[{0}]";

    public static int _0032;
    public final static Level _0032_LEVEL = Level.INFO;
    public final static String _0032_MSG = "Ignoring the incoming binary message because there's no text message handler. session=[{0}]";

    public static int _0033;
    public final static Level _0033_LEVEL = Level.INFO;
    public final static String _0033_MSG = "Ignoring the incoming binary message because its buffer size is set to 0. session=[{0}]";

    /**
     * 0034 and 0035 take, in this order, the handler, the session, whether the handler is partial
     * and whether this part is the last.
     */
    public static int _0034;
    public final static Level _0034_LEVEL = Level.FINER;
    public final static String _0034_MSG = "Calling text message handler[{0}] from session[{1}], isPartialHandler[{2}], isLast[{3}]";

    public static int _0035;
    public final static Level _0035_LEVEL = Level.FINER;
    public final static String _0035_MSG = "Calling binary message handler[{0}] from session[{1}], isPartialHandler[{2}], isLast[{3}]";


    static {
        ErrorMsgManager.init(JeusMessage_WebSocketFrame.class);
    }
}
