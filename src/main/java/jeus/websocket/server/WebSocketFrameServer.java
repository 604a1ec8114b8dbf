/*
 * Reads a client's WebSocket bytes from a non-blocking servlet input stream into the inherited
 * input buffer and hands them to the base class's frame processing. The read listener calls it
 * each time the container reports data, and it keeps reading while the session is open and the
 * stream is ready.
 */
package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ServletInputStream;

import jeus.util.HexaDump;
import jeus.websocket.WebSocketFrameBase;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketFrameServer extends WebSocketFrameBase {
    private final ServletInputStream servletInputStream;

    public WebSocketFrameServer(ServletInputStream servletInputStream, WebSocketSession webSocketSession) {
        super(webSocketSession);
        this.servletInputStream = servletInputStream;
    }

    public void onDataAvailable() throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0017_LEVEL, JeusMessage_WebSocketServer._0017,
                    webSocketSession.getLoggableId());
        }

        // The loop ends when isReady() turns false; the container calls onDataAvailable again once
        // more bytes arrive, so nothing is lost by returning.
        while (isOpen() && servletInputStream.isReady()) {
            // Fill up the input buffer with as much data as we can
            int writePosLocal = this.writePos;
            int read = servletInputStream.read(inputBuffer, writePosLocal, inputBuffer.length - writePosLocal);
            if (read == 0) {
                return;
            }
            // -1 means the client's stream ended; the read listener turns this EOFException into
            // an abnormal close.
            if (read == -1) {
                // Reached end of stream before reading expected number of
                // bytes
                throw new EOFException();
            }
            writePosLocal += read;
            writePos = writePosLocal;
            if (logger.isLoggable(JeusMessage_WebSocketServer._0021_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0021_LEVEL, JeusMessage_WebSocketServer._0021,
                        Integer.valueOf(read), Integer.valueOf(getReadPos()),
                        Integer.valueOf(writePosLocal),HexaDump.dump(inputBuffer, getReadPos(),
                                (writePosLocal - getReadPos())));
            }
            processInputBuffer();
        }
    }

    @Override
    protected boolean isMasked() {
        // Always true, since every frame read here was sent by a client.
        return true;
    }
}
