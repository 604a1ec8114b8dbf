package jeus.websocket;

import java.io.IOException;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

/**
 * Reads RFC 6455 frames from inputBuffer, between the read position and writePos, and delivers
 * their messages to the session's handlers.
 */
public abstract class WebSocketFrameBase {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.FRAME);

    protected final WebSocketSession webSocketSession;
    protected final byte[] inputBuffer;
    /** Where the next read puts its bytes. */
    protected int writePos = 0;

    public WebSocketFrameBase(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
        this.inputBuffer = null;
        throw new UnsupportedOperationException();
    }

    public int getReadPos() {
        throw new UnsupportedOperationException();
    }

    /** Whether frames are still read: until the connection is closed. */
    protected boolean isOpen() {
        throw new UnsupportedOperationException();
    }

    /**
     * Processes the frames between the read position and writePos, keeps an incomplete header or
     * payload for the next call and leaves room in inputBuffer for the next read.
     *
     * @throws WebSocketIOException on a protocol violation, carrying the close reason
     */
    protected void processInputBuffer() throws IOException {
        throw new UnsupportedOperationException();
    }

    /** Whether incoming frames must be masked (true on the server). */
    protected abstract boolean isMasked();
}
