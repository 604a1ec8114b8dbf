package jeus.websocket;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Protocol constants shared by the server and the client (RFC 6455).
 */
public final class Constants {

    private Constants() {
    }

    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    public static final byte OPCODE_CONTINUATION = 0x00;
    public static final byte OPCODE_TEXT = 0x01;
    public static final byte OPCODE_BINARY = 0x02;
    public static final byte OPCODE_CLOSE = 0x08;
    public static final byte OPCODE_PING = 0x09;
    public static final byte OPCODE_PONG = 0x0A;

    /** Largest payload of a control frame. */
    public static final int MAX_CONTROL_PAYLOAD = 125;

    /** The only protocol version spoken. */
    public static final String WS_VERSION = "13";

    /** Appended to the key before hashing it into Sec-WebSocket-Accept. */
    public static final String WS_ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
}
