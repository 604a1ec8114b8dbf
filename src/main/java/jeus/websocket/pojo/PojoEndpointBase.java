/*
 * Runs an annotated object as an Endpoint. A subclass sets the pojo, the path parameters and the
 * method mapping through the final setters before doOnOpen runs. doOnOpen creates and initialises
 * this session's decoders, registers the message handlers and then calls @OnOpen. onClose calls
 * @OnClose and then destroys those decoders. Failures in lifecycle methods are logged, not thrown,
 * and a path parameter that fails to convert is routed to onError.
 */
package jeus.websocket.pojo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketPojo;

/**
 * Runs an annotated POJO as an Endpoint through its PojoMethodMapping. One instance serves one
 * session, so it also holds that session's decoders.
 */
public abstract class PojoEndpointBase extends Endpoint {

    /**
     * Static, so it is shared by every endpoint; PojoMethodMapping also logs message dispatch
     * through it.
     */
    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.POJO);

    /**
     * doOnOpen, onClose and onError all dereference this and methodMapping, so both must be set
     * first.
     */
    private Object pojo;
    /**
     * May be null; invoke then passes null for each path parameter, which coerce rejects only for
     * primitive types.
     */
    private Map<String, String> pathParameters;
    private PojoMethodMapping methodMapping;
    /** Created in doOnOpen, destroyed in onClose. */
    private List<Decoder> decoders;

    protected final void setPojo(Object pojo) {
        this.pojo = pojo;
    }

    public Object getPojo() {
        return pojo;
    }

    protected final void setPathParameters(Map<String, String> pathParameters) {
        this.pathParameters = pathParameters;
    }

    /**
     * Package-private so the handlers that PojoMethodMapping registers can read this session's
     * parameters when each message arrives.
     */
    Map<String, String> getPathParameters() {
        return pathParameters;
    }

    protected final void setMethodMapping(PojoMethodMapping methodMapping) {
        this.methodMapping = methodMapping;
    }

    /** Adds the mapping's message handlers to the session, then calls @OnOpen. */
    protected final void doOnOpen(Session session, EndpointConfig config) {
        if (logger.isLoggable(JeusMessage_WebSocketPojo._0032_LEVEL)) {
            logger.log(JeusMessage_WebSocketPojo._0032_LEVEL, JeusMessage_WebSocketPojo._0032, pojo.getClass().getName());
        }
        // Null when the class and its superclasses declare no @OnOpen; the handlers are still
        // registered.
        PojoMethodMapping.PojoMethod onOpen = methodMapping.getOnOpen();
        try {
            // Fresh instances for each session, so no decoder state is shared. A missing public
            // no-argument constructor throws DeploymentException, which ends up in the Throwable
            // branch below.
            decoders = methodMapping.createDecoders();
            for (Decoder decoder : decoders) {
                decoder.init(config);
            }
            // Each handler calls the pojo through this endpoint, so exceptions thrown from
            // @OnMessage reach onError.
            methodMapping.addMessageHandlers(this, session, decoders);
            if (onOpen != null) {
                if (logger.isLoggable(JeusMessage_WebSocketPojo._0025_LEVEL)) {
                    logger.log(JeusMessage_WebSocketPojo._0025_LEVEL, JeusMessage_WebSocketPojo._0025,
                            onOpen.method, session.getId());
                }
                // The config fills the EndpointConfig parameter; false fills no parameter, because
                // lifecycle methods have no partial flag.
                onOpen.invoke(pojo, pathParameters, session, config, false);
            }
        } catch (DecodeException e) {
            // A path parameter that does not convert is the application's error.
            onError(session, e);
        } catch (Throwable t) {
            // This covers decoder init errors and whatever the @OnOpen method itself threw, since
            // invoke unwraps InvocationTargetException.
            logger.log(JeusMessage_WebSocketPojo._0001_LEVEL, JeusMessage_WebSocketPojo._0001,
                    pojo.getClass().getName(), session.getId(), t);
            // The endpoint did not open as it should, so the connection is not kept.
            if (session.isOpen()) {
                try {
                    // 1011 (UNEXPECTED_CONDITION) with no reason phrase.
                    session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, null));
                } catch (IOException e) {
                    logger.log(JeusMessage_WebSocketPojo._0002_LEVEL, JeusMessage_WebSocketPojo._0002,
                            session.getId(), e);
                }
            }
        }
    }

    @Override
    public final void onClose(Session session, CloseReason closeReason) {
        PojoMethodMapping.PojoMethod onClose = methodMapping.getOnClose();
        if (onClose != null) {
            if (logger.isLoggable(JeusMessage_WebSocketPojo._0026_LEVEL)) {
                logger.log(JeusMessage_WebSocketPojo._0026_LEVEL, JeusMessage_WebSocketPojo._0026,
                        onClose.method, session.getId(), closeReason);
            }
            try {
                onClose.invoke(pojo, pathParameters, session, closeReason, false);
            } catch (DecodeException e) {
                // Goes to @OnError if one is mapped, otherwise it is only logged.
                onError(session, e);
            } catch (Throwable t) {
                // Logged and swallowed, so the decoder cleanup below still runs after a failing
                // @OnClose.
                logger.log(JeusMessage_WebSocketPojo._0003_LEVEL, JeusMessage_WebSocketPojo._0003,
                        pojo.getClass().getName(), session.getId(), t);
            }
        }
        // Null when doOnOpen failed before creating them.
        if (decoders != null) {
            for (Decoder decoder : decoders) {
                if (logger.isLoggable(JeusMessage_WebSocketPojo._0031_LEVEL)) {
                    logger.log(JeusMessage_WebSocketPojo._0031_LEVEL, JeusMessage_WebSocketPojo._0031,
                            pojo.getClass().getName(), decoder);
                }
                // Runs after @OnClose, so that method can still use decoders that are in scope.
                decoder.destroy();
            }
        }
    }

    @Override
    public final void onError(Session session, Throwable throwable) {
        if (logger.isLoggable(JeusMessage_WebSocketPojo._0033_LEVEL)) {
            logger.log(JeusMessage_WebSocketPojo._0033_LEVEL, JeusMessage_WebSocketPojo._0033, pojo.getClass().getName());
        }
        PojoMethodMapping.PojoMethod onError = methodMapping.getOnError();
        // With no @OnError, the throwable is logged only when that level is enabled and is
        // otherwise dropped.
        if (onError == null) {
            if (logger.isLoggable(JeusMessage_WebSocketPojo._0023_LEVEL)) {
                logger.log(JeusMessage_WebSocketPojo._0023_LEVEL, JeusMessage_WebSocketPojo._0023,
                        pojo.getClass().getName(), session.getId(), throwable);
            }
            return;
        }
        if (logger.isLoggable(JeusMessage_WebSocketPojo._0027_LEVEL)) {
            logger.log(JeusMessage_WebSocketPojo._0027_LEVEL, JeusMessage_WebSocketPojo._0027,
                    onError.method, session.getId());
        }
        try {
            // The mapping rejects an @OnError without a Throwable parameter at deployment, so the
            // throwable always has a slot.
            onError.invoke(pojo, pathParameters, session, throwable, false);
        } catch (Throwable t) {
            // Only logged, never passed back to onError, so a failing @OnError cannot recurse into
            // this method.
            logger.log(JeusMessage_WebSocketPojo._0004_LEVEL, JeusMessage_WebSocketPojo._0004,
                    pojo.getClass().getName(), session.getId(), t);
        }
    }
}
