package jeus.websocket;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

import javax.websocket.SendHandler;

/**
 * The client's remote endpoint: masked frames written to the socket channel.
 */
public class WebSocketRemoteEndpointImplClient extends WebSocketRemoteEndpointImplBase {

    public WebSocketRemoteEndpointImplClient(AsynchronousSocketChannel channel, long blockingSendTimeout) {
    }

    @Override
    protected long getBlockingSendTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isMasked() {
        return true;
    }

    @Override
    protected void doWrite(SendHandler handler, ByteBuffer... buffers) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void doClose() {
        throw new UnsupportedOperationException();
    }
}
