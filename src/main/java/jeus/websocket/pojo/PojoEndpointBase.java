package jeus.websocket.pojo;

import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

/**
 * Runs an annotated POJO as an Endpoint through its PojoMethodMapping.
 */
public abstract class PojoEndpointBase extends Endpoint {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.POJO);

    private Object pojo;
    private Map<String, String> pathParameters;
    private PojoMethodMapping methodMapping;

    protected final void setPojo(Object pojo) {
        this.pojo = pojo;
    }

    public Object getPojo() {
        return pojo;
    }

    protected final void setPathParameters(Map<String, String> pathParameters) {
        this.pathParameters = pathParameters;
    }

    protected final void setMethodMapping(PojoMethodMapping methodMapping) {
        this.methodMapping = methodMapping;
    }

    /** Adds the mapping's message handlers to the session, then calls @OnOpen. */
    protected final void doOnOpen(Session session, EndpointConfig config) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onClose(Session session, CloseReason closeReason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onError(Session session, Throwable throwable) {
        throw new UnsupportedOperationException();
    }
}
