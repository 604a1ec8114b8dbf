package jeus.websocket;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * The client's frame reader: reads the server's (unmasked) frames from the socket channel.
 */
public class WebSocketFrameClient extends WebSocketFrameBase {

    /**
     * @param leftover bytes read after the handshake response, processed first
     */
    public WebSocketFrameClient(ByteBuffer leftover, AsynchronousSocketChannel channel, WebSocketSession webSocketSession) {
        super(webSocketSession);
    }

    /** Processes the leftover bytes, then keeps reading until the connection closes. */
    void startInputProcessing() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isMasked() {
        return false;
    }
}
