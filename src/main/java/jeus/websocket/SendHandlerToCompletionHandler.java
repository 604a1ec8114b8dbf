/*
 * Bridges an NIO CompletionHandler to a WebSocket SendHandler. A completed write becomes a
 * successful SendResult and a failed write becomes a SendResult carrying the exception, each
 * logged first when its level is enabled.
 */
package jeus.websocket;

import java.nio.channels.CompletionHandler;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;

public class SendHandlerToCompletionHandler implements CompletionHandler<Long, Void> {
    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.DEFAULT);
    private SendHandler handler;

    public SendHandlerToCompletionHandler(SendHandler handler) {
        this.handler = handler;
    }

    @Override
    public void completed(Long result, Void attachment) {
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0019_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0019_LEVEL, JeusMessage_WebSocketFrame._0019, getClass().getName());
        }
        // The byte count in result is ignored, and success carries no detail.
        handler.onResult(new SendResult());
    }

    @Override
    public void failed(Throwable exc, Void attachment) {
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0020_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0020_LEVEL, JeusMessage_WebSocketFrame._0020, getClass().getName(), exc);
        }
        handler.onResult(new SendResult(exc));
    }
}
