package jeus.websocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

/**
 * Helpers shared by the session, the POJO endpoints and the handshakes.
 */
public class Util {

    /** Payload types received as text and converted from the message's String. */
    private static final List<Class<?>> TEXT_CONVERTIBLE = Arrays.<Class<?>>asList(Boolean.class, Byte.class,
            Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

    private Util() {
    }

    /**
     * Parses a Sec-WebSocket-Extensions value such as "name; p=v, other" and appends an Extension
     * for each name, with its parameters, in order.
     */
    public static void parseExtensionHeader(List<Extension> extensions, String header) {
        // RFC 6455 9.1: parameter values are tokens, possibly quoted, so neither ',' nor ';' can
        // appear inside one and plain splitting is enough.
        for (String element : header.split(",")) {
            String[] parts = element.split(";");
            String name = parts[0].trim();
            if (name.isEmpty()) {
                continue;
            }
            List<Extension.Parameter> parameters = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.isEmpty()) {
                    continue;
                }
                int equals = part.indexOf('=');
                if (equals < 0) {
                    parameters.add(new ExtensionParameter(part, null));
                } else {
                    String value = part.substring(equals + 1).trim();
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    parameters.add(new ExtensionParameter(part.substring(0, equals).trim(), value));
                }
            }
            extensions.add(new ExtensionImpl(name, parameters));
        }
    }

    /**
     * The message type T of a handler implementing MessageHandler.Whole&lt;T&gt; or
     * MessageHandler.Partial&lt;T&gt; anywhere in its class hierarchy, or null when it cannot be
     * resolved.
     */
    public static Class<?> getMessageType(MessageHandler handler) {
        Class<?> target = handler instanceof MessageHandler.Whole ? MessageHandler.Whole.class
                : MessageHandler.Partial.class;
        return getTypeArgument(handler.getClass(), target);
    }

    /**
     * The kind of frames a handler of the payload type receives: TEXT for String, Reader, primitives
     * and their boxes and types one of the decoders decodes from text; BINARY for ByteBuffer, byte[],
     * InputStream and types decoded from binary; PONG for PongMessage; null for anything else.
     */
    public static MessageHandlerResultType getMessageHandlerResultType(Class<?> type, List<? extends Decoder> decoders) {
        if (type == String.class || type == Reader.class || isConvertible(type)) {
            return MessageHandlerResultType.TEXT;
        }
        if (type == ByteBuffer.class || type == byte[].class || type == InputStream.class) {
            return MessageHandlerResultType.BINARY;
        }
        if (type == PongMessage.class) {
            return MessageHandlerResultType.PONG;
        }
        // The first decoder producing the type decides, as the decoders are tried in that order.
        for (Decoder decoder : decoders) {
            if (decodes(decoder, type)) {
                return isTextDecoder(decoder) ? MessageHandlerResultType.TEXT : MessageHandlerResultType.BINARY;
            }
        }
        return null;
    }

    /**
     * Wraps a whole-message handler of the payload type into the handler the frame reader calls:
     * MessageHandler.Whole&lt;String&gt; (TEXT), Whole&lt;ByteBuffer&gt; (BINARY) or
     * Whole&lt;PongMessage&gt; (PONG); the handler itself when the type is already one of those.
     * A DecodeException is reported to the session's endpoint onError. Null for an unknown type.
     */
    public static <T> MessageHandler.Whole<?> wrapWholeHandler(final Class<T> type, final MessageHandler.Whole<T> handler,
                                                              List<? extends Decoder> decoders, final WebSocketSession session) {
        if (type == String.class || type == ByteBuffer.class || type == PongMessage.class) {
            return handler;
        }
        if (type == Reader.class) {
            return new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String message) {
                    handler.onMessage(type.cast(new StringReader(message)));
                }
            };
        }
        if (isConvertible(type)) {
            return new MessageHandler.Whole<String>() {
                @SuppressWarnings("unchecked")
                @Override
                public void onMessage(String message) {
                    // A malformed number is a RuntimeException, which the frame reader reports to
                    // the endpoint's onError.
                    handler.onMessage((T) convert(type, message));
                }
            };
        }
        if (type == byte[].class) {
            return new MessageHandler.Whole<ByteBuffer>() {
                @Override
                public void onMessage(ByteBuffer message) {
                    handler.onMessage(type.cast(toArray(message)));
                }
            };
        }
        if (type == InputStream.class) {
            return new MessageHandler.Whole<ByteBuffer>() {
                @Override
                public void onMessage(ByteBuffer message) {
                    handler.onMessage(type.cast(new ByteArrayInputStream(toArray(message))));
                }
            };
        }

        final List<Decoder> candidates = new ArrayList<>();
        for (Decoder decoder : decoders) {
            if (decodes(decoder, type)) {
                candidates.add(decoder);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // Only decoders of the kind the first one decided (text or binary) can see the messages.
        final boolean text = isTextDecoder(candidates.get(0));
        for (Iterator<Decoder> it = candidates.iterator(); it.hasNext(); ) {
            if (isTextDecoder(it.next()) != text) {
                it.remove();
            }
        }
        if (text) {
            return new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String message) {
                    try {
                        for (Decoder decoder : candidates) {
                            Object decoded;
                            if (decoder instanceof Decoder.Text) {
                                if (!((Decoder.Text<?>) decoder).willDecode(message)) {
                                    continue;
                                }
                                decoded = ((Decoder.Text<?>) decoder).decode(message);
                            } else {
                                decoded = ((Decoder.TextStream<?>) decoder).decode(new StringReader(message));
                            }
                            handler.onMessage(type.cast(decoded));
                            return;
                        }
                    } catch (DecodeException | IOException e) {
                        session.getLocal().onError(session, e);
                    }
                }
            };
        }
        return new MessageHandler.Whole<ByteBuffer>() {
            @Override
            public void onMessage(ByteBuffer message) {
                try {
                    for (Decoder decoder : candidates) {
                        Object decoded;
                        if (decoder instanceof Decoder.Binary) {
                            // willDecode may move the position, so it looks at a duplicate.
                            if (!((Decoder.Binary<?>) decoder).willDecode(message.duplicate())) {
                                continue;
                            }
                            decoded = ((Decoder.Binary<?>) decoder).decode(message);
                        } else {
                            decoded = ((Decoder.BinaryStream<?>) decoder).decode(
                                    new ByteArrayInputStream(toArray(message)));
                        }
                        handler.onMessage(type.cast(decoded));
                        return;
                    }
                } catch (DecodeException | IOException e) {
                    session.getLocal().onError(session, e);
                }
            }
        };
    }

    /**
     * Wraps a partial-message handler of String, ByteBuffer or byte[] into a
     * MessageHandler.Partial&lt;String&gt; or Partial&lt;ByteBuffer&gt;; null for other types.
     */
    public static <T> MessageHandler.Partial<?> wrapPartialHandler(final Class<T> type, final MessageHandler.Partial<T> handler) {
        if (type == String.class || type == ByteBuffer.class) {
            return handler;
        }
        if (type == byte[].class) {
            return new MessageHandler.Partial<ByteBuffer>() {
                @Override
                public void onMessage(ByteBuffer partialMessage, boolean last) {
                    handler.onMessage(type.cast(toArray(partialMessage)), last);
                }
            };
        }
        return null;
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** Whether convert takes the type: a primitive or its box. */
    public static boolean isConvertible(Class<?> type) {
        return type.isPrimitive() || TEXT_CONVERTIBLE.contains(type);
    }

    /** The primitive (boxed) or box value of a text message or path parameter. */
    public static Object convert(Class<?> type, String value) {
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == Byte.class || type == byte.class) {
            return Byte.valueOf(value);
        } else if (type == Character.class || type == char.class) {
            return Character.valueOf(value.charAt(0));
        } else if (type == Short.class || type == short.class) {
            return Short.valueOf(value);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        } else if (type == Float.class || type == float.class) {
            return Float.valueOf(value);
        }
        return Double.valueOf(value);
    }

    private static boolean isTextDecoder(Decoder decoder) {
        return decoder instanceof Decoder.Text || decoder instanceof Decoder.TextStream;
    }

    /** Whether what the decoder produces can be handed to a handler of the type. */
    private static boolean decodes(Decoder decoder, Class<?> type) {
        Class<?> decoderInterface;
        if (decoder instanceof Decoder.Text) {
            decoderInterface = Decoder.Text.class;
        } else if (decoder instanceof Decoder.TextStream) {
            decoderInterface = Decoder.TextStream.class;
        } else if (decoder instanceof Decoder.Binary) {
            decoderInterface = Decoder.Binary.class;
        } else if (decoder instanceof Decoder.BinaryStream) {
            decoderInterface = Decoder.BinaryStream.class;
        } else {
            return false;
        }
        Class<?> decoded = getTypeArgument(decoder.getClass(), decoderInterface);
        return decoded != null && type.isAssignableFrom(decoded);
    }

    /**
     * The class given as the type argument of the one-parameter generic interface in the hierarchy
     * of clazz, following the type variables that superclasses and superinterfaces bind on the way;
     * null when it stays a type variable or the interface is used raw.
     */
    static Class<?> getTypeArgument(Class<?> clazz, Class<?> genericInterface) {
        Type type = findTypeArgument(clazz, genericInterface, Collections.<TypeVariable<?>, Type>emptyMap());
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            Type component = ((GenericArrayType) type).getGenericComponentType();
            if (component instanceof Class) {
                return Array.newInstance((Class<?>) component, 0).getClass();
            }
        }
        return null;
    }

    /**
     * Searches the direct supertypes of clazz, whose own type variables are bound as in bindings,
     * for the generic interface and returns its argument, or null.
     */
    private static Type findTypeArgument(Class<?> clazz, Class<?> genericInterface, Map<TypeVariable<?>, Type> bindings) {
        List<Type> supertypes = new ArrayList<>(Arrays.asList(clazz.getGenericInterfaces()));
        if (clazz.getGenericSuperclass() != null) {
            supertypes.add(clazz.getGenericSuperclass());
        }
        for (Type supertype : supertypes) {
            Class<?> raw = (Class<?>) (supertype instanceof ParameterizedType
                    ? ((ParameterizedType) supertype).getRawType() : supertype);
            if (!genericInterface.isAssignableFrom(raw)) {
                continue;
            }
            // The arguments this supertype is given, in terms of the bindings known here.
            Type[] arguments = supertype instanceof ParameterizedType
                    ? ((ParameterizedType) supertype).getActualTypeArguments() : new Type[0];
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] instanceof TypeVariable && bindings.containsKey(arguments[i])) {
                    arguments[i] = bindings.get(arguments[i]);
                }
            }
            if (raw == genericInterface) {
                return arguments.length == 1 ? arguments[0] : null;
            }
            Map<TypeVariable<?>, Type> superBindings = new HashMap<>();
            TypeVariable<?>[] variables = raw.getTypeParameters();
            for (int i = 0; i < arguments.length && i < variables.length; i++) {
                superBindings.put(variables[i], arguments[i]);
            }
            return findTypeArgument(raw, genericInterface, superBindings);
        }
        return null;
    }

    private static class ExtensionImpl implements Extension {
        private final String name;
        private final List<Parameter> parameters;

        ExtensionImpl(String name, List<Parameter> parameters) {
            this.name = name;
            this.parameters = parameters;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<Parameter> getParameters() {
            return parameters;
        }
    }

    private static class ExtensionParameter implements Extension.Parameter {
        private final String name;
        private final String value;

        ExtensionParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
