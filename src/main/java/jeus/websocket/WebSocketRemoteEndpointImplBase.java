package jeus.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

/**
 * The sending side of a session: frames every outgoing message and hands the frames to doWrite one
 * at a time. Backs the session's basic and async remote endpoints.
 */
public abstract class WebSocketRemoteEndpointImplBase {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.REMOTE_ENDPOINT);

    /** Set by the session's constructor. */
    protected WebSocketSession webSocketSession;

    /** How long a blocking send waits for its write, in milliseconds; zero or less waits without limit. */
    protected abstract long getBlockingSendTimeout();

    /** Whether outgoing frames are masked (the client's). */
    protected abstract boolean isMasked();

    /**
     * Writes the buffers (heap buffers at position 0) and then reports to the handler. Only one call
     * is in progress at a time.
     */
    protected abstract void doWrite(SendHandler handler, ByteBuffer... buffers);

    /** Closes the connection. */
    protected abstract void doClose();

    /** The async send timeout in milliseconds; zero or less means none. */
    public long getSendTimeout() {
        throw new UnsupportedOperationException();
    }

    public void setSendTimeout(long timeout) {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes the connection once: pending sends fail, the encoders are destroyed, doClose runs, and a
     * session still open ends with CLOSED_ABNORMALLY through its onClose.
     */
    public void close() {
        throw new UnsupportedOperationException();
    }

    /** Creates and initialises the config's encoders for sendObject (_0008 on failure). */
    void setEncoders(EndpointConfig endpointConfig) throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    /**
     * Sends a close frame with the reason's code and phrase, even while the session is closing, and
     * waits for it to be written.
     */
    void sendCloseMessage(CloseReason closeReason) throws IOException {
        throw new UnsupportedOperationException();
    }

    RemoteEndpoint.Basic getBasicRemote() {
        throw new UnsupportedOperationException();
    }

    RemoteEndpoint.Async getAsyncRemote() {
        throw new UnsupportedOperationException();
    }
}
