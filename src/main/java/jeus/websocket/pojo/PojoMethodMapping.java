package jeus.websocket.pojo;

import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;

import jeus.util.message.JeusMessageBundles;
import jeus.websocket.MessageHandlerResultType;
import jeus.websocket.Util;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketPojo;

/**
 * The annotated methods of a POJO endpoint class, validated at deployment. One mapping serves every
 * session of the endpoint; what belongs to a session (pojo, path parameters, decoders) is passed in.
 */
public class PojoMethodMapping {

    private final Class<? extends Decoder>[] decoderClazzes;
    private PojoMethod onOpen;
    private PojoMethod onClose;
    private PojoMethod onError;
    /** At most one @OnMessage method per kind of frames. */
    private final Map<MessageHandlerResultType, PojoMethod> onMessages = new EnumMap<>(MessageHandlerResultType.class);

    public PojoMethodMapping(Class<?> clazzPojo, Class<? extends Decoder>[] decoderClazzes) throws DeploymentException {
        this.decoderClazzes = decoderClazzes;
        // Instances only to learn which types the decoders decode; sessions create their own.
        List<Decoder> decoders = createDecoders();

        // The class first, so its methods take the place of those of its superclasses (an inherited
        // method is called through the pojo, so an override in the class runs).
        for (Class<?> clazz = clazzPojo; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            PojoMethod open = null;
            PojoMethod close = null;
            PojoMethod error = null;
            Map<MessageHandlerResultType, PojoMethod> messages = new EnumMap<>(MessageHandlerResultType.class);
            for (Method method : clazz.getDeclaredMethods()) {
                // A bridge method carries the annotations of the method it stands for.
                if (method.isBridge()) {
                    continue;
                }
                if (method.isAnnotationPresent(OnOpen.class)) {
                    checkDuplicate(open, OnOpen.class, clazz);
                    open = lifecycle(method, clazz, EndpointConfig.class);
                }
                if (method.isAnnotationPresent(OnClose.class)) {
                    checkDuplicate(close, OnClose.class, clazz);
                    close = lifecycle(method, clazz, CloseReason.class);
                }
                if (method.isAnnotationPresent(OnError.class)) {
                    checkDuplicate(error, OnError.class, clazz);
                    error = lifecycle(method, clazz, Throwable.class);
                    if (error.payloadIndex < 0) {
                        throw error(JeusMessage_WebSocketPojo._0005, method.getName(), clazz.getName());
                    }
                }
                if (method.isAnnotationPresent(OnMessage.class)) {
                    PojoMethod message = message(method, clazz, decoders);
                    checkDuplicate(messages.put(message.resultType, message), OnMessage.class, clazz);
                }
            }
            onOpen = onOpen == null ? open : onOpen;
            onClose = onClose == null ? close : onClose;
            onError = onError == null ? error : onError;
            messages.forEach(onMessages::putIfAbsent);
        }
    }

    PojoMethod getOnOpen() {
        return onOpen;
    }

    PojoMethod getOnClose() {
        return onClose;
    }

    PojoMethod getOnError() {
        return onError;
    }

    /** New instances of the endpoint's decoders, not yet initialised. */
    List<Decoder> createDecoders() throws DeploymentException {
        List<Decoder> decoders = new ArrayList<>(decoderClazzes.length);
        for (Class<? extends Decoder> decoderClazz : decoderClazzes) {
            try {
                decoders.add(decoderClazz.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException(
                        JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0102, decoderClazz.getName()), e);
            }
        }
        return decoders;
    }

    /**
     * Adds a handler for each @OnMessage method to the session. The session wraps the types it knows
     * itself; decoded types are wrapped here because the decoders are the endpoint's, per session.
     */
    @SuppressWarnings("unchecked")
    void addMessageHandlers(PojoEndpointBase endpoint, Session session, List<Decoder> decoders) {
        for (PojoMethod pm : onMessages.values()) {
            Class<Object> type = (Class<Object>) pm.types[pm.payloadIndex];
            if (pm.lastIndex >= 0) {
                session.addMessageHandler(type, (MessageHandler.Partial<Object>) (message, last) ->
                        onMessage(endpoint, session, pm, message, last));
            } else {
                MessageHandler.Whole<Object> handler = message -> onMessage(endpoint, session, pm, message, false);
                if (Util.getMessageHandlerResultType(type, Collections.<Decoder>emptyList()) != null) {
                    session.addMessageHandler(type, handler);
                } else {
                    Class<?> frameType = pm.resultType == MessageHandlerResultType.TEXT ? String.class : ByteBuffer.class;
                    session.addMessageHandler((Class<Object>) frameType, (MessageHandler.Whole<Object>)
                            Util.wrapWholeHandler(type, handler, decoders, (WebSocketSession) session));
                }
            }
            if (pm.maxMessageSize != -1) {
                int size = (int) Math.min(pm.maxMessageSize, Integer.MAX_VALUE);
                if (pm.resultType == MessageHandlerResultType.TEXT) {
                    session.setMaxTextMessageBufferSize(size);
                } else if (pm.resultType == MessageHandlerResultType.BINARY) {
                    session.setMaxBinaryMessageBufferSize(size);
                }
            }
        }
    }

    /** Calls the @OnMessage method and sends a result back; any failure goes to the endpoint's onError. */
    private static void onMessage(PojoEndpointBase endpoint, Session session, PojoMethod pm, Object message, boolean last) {
        if (PojoEndpointBase.logger.isLoggable(JeusMessage_WebSocketPojo._0030_LEVEL)) {
            PojoEndpointBase.logger.log(JeusMessage_WebSocketPojo._0030_LEVEL, JeusMessage_WebSocketPojo._0030,
                    endpoint.getPojo().getClass().getName());
        }
        if (pm.lastIndex < 0 && PojoEndpointBase.logger.isLoggable(JeusMessage_WebSocketPojo._0028_LEVEL)) {
            PojoEndpointBase.logger.log(JeusMessage_WebSocketPojo._0028_LEVEL, JeusMessage_WebSocketPojo._0028, pm.method);
        } else if (pm.lastIndex >= 0 && PojoEndpointBase.logger.isLoggable(JeusMessage_WebSocketPojo._0029_LEVEL)) {
            PojoEndpointBase.logger.log(JeusMessage_WebSocketPojo._0029_LEVEL, JeusMessage_WebSocketPojo._0029,
                    pm.method, last);
        }
        try {
            Object result = pm.invoke(endpoint.getPojo(), endpoint.getPathParameters(), session, message, last);
            if (result == null) {
                return;
            }
            // Text for a String or primitive, binary for a ByteBuffer or byte[], else the encoders.
            session.getBasicRemote().sendObject(result);
        } catch (Throwable t) {
            endpoint.onError(session, t);
        }
    }

    /** @OnOpen, @OnClose, @OnError: a Session, the given other type and @PathParam parameters. */
    private static PojoMethod lifecycle(Method method, Class<?> clazz, Class<?> otherType) throws DeploymentException {
        PojoMethod pm = new PojoMethod(method);
        for (int i = 0; i < pm.types.length; i++) {
            Class<?> type = pm.types[i];
            if (pm.pathNames[i] != null) {
                continue;
            }
            if (type == Session.class && pm.sessionIndex < 0) {
                pm.sessionIndex = i;
            } else if (type == otherType && pm.payloadIndex < 0) {
                pm.payloadIndex = i;
            } else {
                throw error(JeusMessage_WebSocketPojo._0022, type.getName(), method.getName(), clazz.getName());
            }
        }
        return pm;
    }

    private static PojoMethod message(Method method, Class<?> clazz, List<Decoder> decoders) throws DeploymentException {
        PojoMethod pm = new PojoMethod(method);
        for (int i = 0; i < pm.types.length; i++) {
            Class<?> type = pm.types[i];
            if (pm.pathNames[i] != null) {
                continue;
            }
            if (type == Session.class) {
                if (pm.sessionIndex >= 0) {
                    throw error(JeusMessage_WebSocketPojo._0009, method.getName(), clazz.getName());
                }
                pm.sessionIndex = i;
            } else if (type == boolean.class) {
                if (pm.lastIndex >= 0) {
                    throw error(JeusMessage_WebSocketPojo._0008, method.getName(), clazz.getName());
                }
                pm.lastIndex = i;
            } else {
                MessageHandlerResultType resultType = Util.getMessageHandlerResultType(type, decoders);
                if (resultType == null) {
                    throw error(JeusMessage_WebSocketPojo._0022, type.getName(), method.getName(), clazz.getName());
                }
                if (pm.payloadIndex >= 0) {
                    boolean pong = resultType == MessageHandlerResultType.PONG;
                    boolean pongBefore = pm.resultType == MessageHandlerResultType.PONG;
                    throw error(pong && pongBefore ? JeusMessage_WebSocketPojo._0010
                                    : pong || pongBefore ? JeusMessage_WebSocketPojo._0011 : JeusMessage_WebSocketPojo._0007,
                            method.getName(), clazz.getName());
                }
                pm.payloadIndex = i;
                pm.resultType = resultType;
            }
        }
        // A boolean with no other payload is the payload (a text message), not the partial flag.
        if (pm.payloadIndex < 0 && pm.lastIndex >= 0) {
            pm.payloadIndex = pm.lastIndex;
            pm.lastIndex = -1;
            pm.resultType = MessageHandlerResultType.TEXT;
        }
        if (pm.payloadIndex < 0) {
            throw error(JeusMessage_WebSocketPojo._0012, method.getName(), clazz.getName());
        }
        if (pm.lastIndex >= 0) {
            Class<?> type = pm.types[pm.payloadIndex];
            int code = pm.resultType == MessageHandlerResultType.PONG ? JeusMessage_WebSocketPojo._0013
                    : type == Reader.class ? JeusMessage_WebSocketPojo._0014
                    : type == InputStream.class ? JeusMessage_WebSocketPojo._0015
                    : type == String.class || type == ByteBuffer.class || type == byte[].class ? 0
                    : JeusMessage_WebSocketPojo._0020;
            if (code != 0) {
                throw error(code, method.getName(), clazz.getName());
            }
        }
        pm.maxMessageSize = method.getAnnotation(OnMessage.class).maxMessageSize();
        return pm;
    }

    private static void checkDuplicate(PojoMethod found, Class<? extends Annotation> annotation, Class<?> clazz)
            throws DeploymentException {
        if (found != null) {
            throw error(JeusMessage_WebSocketPojo._0019, annotation.getName(), clazz.getName());
        }
    }

    private static DeploymentException error(int code, Object... args) {
        return new DeploymentException(JeusMessageBundles.getMessage(code, args));
    }

    /** A path parameter value as the parameter's type: String, a primitive or its box. */
    private static Object coerce(String value, Class<?> type) throws DecodeException {
        // A path parameter missing from the template is null, which only a primitive cannot take.
        if (type == String.class || value == null && !type.isPrimitive()) {
            return value;
        }
        Throwable cause = null;
        if (value != null) {
            try {
                return Util.convert(type, value);
            } catch (RuntimeException e) {
                cause = e;
            }
        }
        throw new DecodeException(value,
                JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0006, value, type.getName()), cause);
    }

    /** One annotated method and what each of its arguments is. */
    static final class PojoMethod {
        final Method method;
        private final Class<?>[] types;
        /** The @PathParam name of each parameter, or null. */
        private final String[] pathNames;
        private int sessionIndex = -1;
        /** The message, or the EndpointConfig, CloseReason or Throwable of a lifecycle method. */
        private int payloadIndex = -1;
        private int lastIndex = -1;
        private MessageHandlerResultType resultType;
        private long maxMessageSize = -1;

        private PojoMethod(Method method) throws DeploymentException {
            if (!Modifier.isPublic(method.getModifiers())) {
                throw error(JeusMessage_WebSocketPojo._0024, method);
            }
            // A public method of a class that is not public (e.g. a nested class) needs this too.
            method.setAccessible(true);
            this.method = method;
            this.types = method.getParameterTypes();
            this.pathNames = new String[types.length];
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < types.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof PathParam) {
                        Class<?> type = types[i];
                        if (type != String.class && !Util.isConvertible(type)) {
                            throw error(JeusMessage_WebSocketPojo._0021);
                        }
                        pathNames[i] = ((PathParam) annotation).value();
                    }
                }
            }
        }

        /**
         * Calls the method on the pojo; payload is the message, or the lifecycle method's
         * EndpointConfig, CloseReason or Throwable. Throws what the method threw, or a
         * DecodeException for a path parameter that does not convert.
         */
        Object invoke(Object pojo, Map<String, String> pathParameters, Session session, Object payload, boolean last)
                throws Throwable {
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                if (pathNames[i] != null) {
                    args[i] = coerce(pathParameters == null ? null : pathParameters.get(pathNames[i]), types[i]);
                } else if (i == sessionIndex) {
                    args[i] = session;
                } else if (i == payloadIndex) {
                    args[i] = payload;
                } else if (i == lastIndex) {
                    args[i] = last;
                }
            }
            try {
                return method.invoke(pojo, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
