/*
 * IOException that carries a CloseReason, using its toString text as the exception message.
 */
package jeus.websocket;

import java.io.IOException;

import javax.websocket.CloseReason;

public class WebSocketIOException extends IOException {

    private static final long serialVersionUID = 20130411L;

    private final CloseReason closeReason;

    public WebSocketIOException(CloseReason closeReason) {
        // closeReason must be non-null, because it is dereferenced to build the message.
        super(closeReason.toString());
        this.closeReason = closeReason;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }
}
