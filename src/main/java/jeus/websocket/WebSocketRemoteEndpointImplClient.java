package jeus.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.TimeUnit;

import javax.websocket.SendHandler;

import jeus.websocket.logger.message.JeusMessage_WebSocketAsyncChannelWrapper;

/**
 * The client's remote endpoint: masked frames written to the socket channel. A gathering write is
 * repeated until every buffer is drained; the async send timeout, when set, bounds each write.
 */
public class WebSocketRemoteEndpointImplClient extends WebSocketRemoteEndpointImplBase {

    private final AsynchronousSocketChannel channel;
    private final long blockingSendTimeout;

    public WebSocketRemoteEndpointImplClient(AsynchronousSocketChannel channel, long blockingSendTimeout) {
        this.channel = channel;
        this.blockingSendTimeout = blockingSendTimeout;
    }

    @Override
    protected long getBlockingSendTimeout() {
        return blockingSendTimeout;
    }

    @Override
    protected boolean isMasked() {
        return true;
    }

    @Override
    protected void doWrite(SendHandler handler, final ByteBuffer... buffers) {
        if (logger.isLoggable(JeusMessage_WebSocketAsyncChannelWrapper._0012_LEVEL)) {
            logger.log(JeusMessage_WebSocketAsyncChannelWrapper._0012_LEVEL, JeusMessage_WebSocketAsyncChannelWrapper._0012, getClass().getSimpleName());
        }
        final SendHandlerToCompletionHandler result = new SendHandlerToCompletionHandler(handler);
        // The channel applies no timeout for zero.
        final long timeout = Math.max(getSendTimeout(), 0);
        channel.write(buffers, 0, buffers.length, timeout, TimeUnit.MILLISECONDS, null, new CompletionHandler<Long, Void>() {
            private long written;

            @Override
            public void completed(Long count, Void attachment) {
                written += count;
                // A gathering write may stop short; the rest goes out before the result is reported.
                for (ByteBuffer buffer : buffers) {
                    if (buffer.hasRemaining()) {
                        channel.write(buffers, 0, buffers.length, timeout, TimeUnit.MILLISECONDS, null, this);
                        return;
                    }
                }
                result.completed(written, null);
            }

            @Override
            public void failed(Throwable exc, Void attachment) {
                result.failed(exc, null);
            }
        });
    }

    @Override
    protected void doClose() {
        // A write still pending fails with AsynchronousCloseException and reports to its handler.
        try {
            channel.close();
            if (logger.isLoggable(JeusMessage_WebSocketAsyncChannelWrapper._0015_LEVEL)) {
                logger.log(JeusMessage_WebSocketAsyncChannelWrapper._0015_LEVEL, JeusMessage_WebSocketAsyncChannelWrapper._0015, webSocketSession.getLoggableId());
            }
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebSocketAsyncChannelWrapper._0003_LEVEL)) {
                logger.log(JeusMessage_WebSocketAsyncChannelWrapper._0003_LEVEL, JeusMessage_WebSocketAsyncChannelWrapper._0003, e);
            }
        }
    }
}
