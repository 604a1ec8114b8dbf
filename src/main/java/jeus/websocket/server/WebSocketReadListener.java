/*
 * Servlet read callbacks for an upgraded WebSocket connection, linking container events to the
 * frame reader and the upgrade handler. onDataAvailable drains the ready bytes through
 * WebSocketFrameServer and maps any failure to a close reason for the handler's close. End of
 * input closes normally, and container errors go to the handler's onError.
 */
package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.websocket.CloseReason;

import jeus.util.logging.JeusLogger;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

class WebSocketReadListener implements ReadListener {
    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.SERVER);
    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketFrameServer webSocketFrameServer;
    private final WebSocketSession webSocketSession;

    WebSocketReadListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler, WebSocketFrameServer webSocketFrameServer,
                          WebSocketSession webSocketSession) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketFrameServer = webSocketFrameServer;
        this.webSocketSession = webSocketSession;
    }

    @Override
    public void onDataAvailable() {
        try {
            webSocketFrameServer.onDataAvailable();
        } catch (WebSocketIOException e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013,
                        webSocketSession.getLoggableId(), e);
            }

            // A protocol error carries its own close reason, so the session is closed with it and
            // the endpoint's onError is not called.
            webSocketHttpUpgradeHandler.close(e.getCloseReason());
        } catch (EOFException eof) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013,
                        webSocketSession.getLoggableId(), eof);
            }

            // End of stream mid-connection closes with CLOSED_ABNORMALLY, using the exception
            // message as reason phrase, which is null for the EOFException the frame reader
            // throws.
            CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, eof.getMessage());
            webSocketHttpUpgradeHandler.close(cr);
        } catch (IOException ioe) {
            // Trigger the onError method
            if (logger.isLoggable(JeusMessage_WebSocketServer._0014_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0014_LEVEL, JeusMessage_WebSocketServer._0014,
                        webSocketSession.getLoggableId(), ioe);
            }
            // Other I/O failures are first reported to the endpoint through this class's onError,
            // which logs again, and only then is the session closed abnormally.
            onError(ioe);

            CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, ioe.getMessage());
            webSocketHttpUpgradeHandler.close(cr);
        }
    }

    @Override
    public void onAllDataRead() throws IOException {
        // The client's input ended without a close frame (after one, nothing is read any more), so
        // the session closes with CLOSED_ABNORMALLY and no reason phrase (RFC 6455 7.1.5).
        webSocketHttpUpgradeHandler.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, null));
    }

    @Override
    public void onError(Throwable throwable) {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0018_LEVEL, JeusMessage_WebSocketServer._0018,
                    this.getClass().getSimpleName(), throwable);
        }
        // The handler notifies the endpoint only while the session is still open.
        webSocketHttpUpgradeHandler.onError(throwable);
    }
}
