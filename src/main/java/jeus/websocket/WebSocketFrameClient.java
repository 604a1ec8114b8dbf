package jeus.websocket;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;

import jeus.util.HexaDump;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;

/**
 * The client's frame reader: reads the server's (unmasked) frames from the socket channel.
 * One read is outstanding at a time; its completion processes the bytes and starts the next read
 * while the connection is open.
 */
public class WebSocketFrameClient extends WebSocketFrameBase {

    private final ByteBuffer leftover;
    private final AsynchronousSocketChannel channel;
    private final CompletionHandler<Integer, Void> readHandler = new CompletionHandler<Integer, Void>() {
        @Override
        public void completed(Integer result, Void attachment) {
            try {
                if (result.intValue() == -1) {
                    // The server went away without finishing the close handshake.
                    webSocketSession.onClose(new CloseReason(CloseCodes.CLOSED_ABNORMALLY, null));
                    return;
                }
                writePos += result.intValue();
                if (logger.isLoggable(JeusMessage_WebSocketFrame._0016_LEVEL)) {
                    logger.log(JeusMessage_WebSocketFrame._0016_LEVEL, JeusMessage_WebSocketFrame._0016,
                            Integer.valueOf(getReadPos()), Integer.valueOf(writePos),
                            HexaDump.dump(inputBuffer, getReadPos(), writePos - getReadPos()));
                }
                processInputBuffer();
                if (isOpen()) {
                    read();
                }
            } catch (Throwable t) {
                failed(t, null);
            }
        }

        @Override
        public void failed(Throwable t, Void attachment) {
            onReadFailure(t);
        }
    };

    /**
     * @param leftover bytes read after the handshake response, processed first
     */
    public WebSocketFrameClient(ByteBuffer leftover, AsynchronousSocketChannel channel, WebSocketSession webSocketSession) {
        super(webSocketSession);
        this.leftover = leftover;
        this.channel = channel;
    }

    /** Processes the leftover bytes, then keeps reading until the connection closes. */
    void startInputProcessing() {
        try {
            // The leftover may be larger than the free room, so it goes in piece by piece.
            while (leftover != null && leftover.hasRemaining() && isOpen()) {
                int n = Math.min(leftover.remaining(), inputBuffer.length - writePos);
                leftover.get(inputBuffer, writePos, n);
                writePos += n;
                if (logger.isLoggable(JeusMessage_WebSocketFrame._0029_LEVEL)) {
                    logger.log(JeusMessage_WebSocketFrame._0029_LEVEL, JeusMessage_WebSocketFrame._0029,
                            HexaDump.dump(inputBuffer, getReadPos(), writePos - getReadPos()));
                }
                processInputBuffer();
            }
            if (isOpen()) {
                read();
            }
        } catch (Throwable t) {
            onReadFailure(t);
        }
    }

    @Override
    protected boolean isMasked() {
        return false;
    }

    private void read() {
        channel.read(ByteBuffer.wrap(inputBuffer, writePos, inputBuffer.length - writePos), null, readHandler);
    }

    /**
     * A protocol violation closes with its own reason; any other failure is reported to the
     * endpoint and closes abnormally.
     */
    private void onReadFailure(Throwable t) {
        if (!isOpen()) {
            // The connection was closed under a pending read.
            if (logger.isLoggable(JeusMessage_WebSocketFrame._0027_LEVEL)) {
                logger.log(JeusMessage_WebSocketFrame._0027_LEVEL, JeusMessage_WebSocketFrame._0027,
                        webSocketSession.getLoggableId(), t);
            }
            return;
        }
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0028_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0028_LEVEL, JeusMessage_WebSocketFrame._0028,
                    webSocketSession.getLoggableId(), t);
        }
        if (t instanceof WebSocketIOException) {
            webSocketSession.onClose(((WebSocketIOException) t).getCloseReason());
            return;
        }
        if (webSocketSession.isOpen()) {
            webSocketSession.getLocal().onError(webSocketSession, t);
        }
        webSocketSession.onClose(new CloseReason(CloseCodes.CLOSED_ABNORMALLY, null));
    }
}
