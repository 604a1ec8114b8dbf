package jeus.websocket;

import java.util.List;

import javax.websocket.Decoder;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;

/**
 * Helpers shared by the session, the POJO endpoints and the handshakes.
 */
public class Util {

    private Util() {
    }

    /**
     * Parses a Sec-WebSocket-Extensions value such as "name; p=v, other" and appends one Extension a
     * name, with its parameters, in order.
     */
    public static void parseExtensionHeader(List<Extension> extensions, String header) {
        throw new UnsupportedOperationException();
    }

    /**
     * The message type T of a handler implementing MessageHandler.Whole&lt;T&gt; or
     * MessageHandler.Partial&lt;T&gt; anywhere in its class hierarchy, or null when it cannot be
     * resolved.
     */
    public static Class<?> getMessageType(MessageHandler handler) {
        throw new UnsupportedOperationException();
    }

    /**
     * The kind of frames a handler of the payload type receives: TEXT for String, Reader, primitives
     * and their boxes and types one of the decoders decodes from text; BINARY for ByteBuffer, byte[],
     * InputStream and types decoded from binary; PONG for PongMessage; null for anything else.
     */
    public static MessageHandlerResultType getMessageHandlerResultType(Class<?> type, List<? extends Decoder> decoders) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps a whole-message handler of the payload type into the handler the frame reader calls:
     * MessageHandler.Whole&lt;String&gt; (TEXT), Whole&lt;ByteBuffer&gt; (BINARY) or
     * Whole&lt;PongMessage&gt; (PONG); the handler itself when the type is already one of those.
     * A DecodeException is reported to the session's endpoint onError. Null for an unknown type.
     */
    public static <T> MessageHandler.Whole<?> wrapWholeHandler(Class<T> type, MessageHandler.Whole<T> handler,
                                                              List<? extends Decoder> decoders, WebSocketSession session) {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps a partial-message handler of String, ByteBuffer or byte[] into a
     * MessageHandler.Partial&lt;String&gt; or Partial&lt;ByteBuffer&gt;; null for other types.
     */
    public static <T> MessageHandler.Partial<?> wrapPartialHandler(Class<T> type, MessageHandler.Partial<T> handler) {
        throw new UnsupportedOperationException();
    }
}
