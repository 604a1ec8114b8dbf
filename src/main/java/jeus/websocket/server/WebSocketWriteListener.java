package jeus.websocket.server;

import javax.servlet.WriteListener;

/**
 * Servlet write callbacks for an upgraded connection: the container's "write possible" resumes the
 * remote endpoint's pending write, and errors go to the upgrade handler.
 */
class WebSocketWriteListener implements WriteListener {

    private final WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler;
    private final WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer;

    WebSocketWriteListener(WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler,
                           WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer) {
        this.webSocketHttpUpgradeHandler = webSocketHttpUpgradeHandler;
        this.webSocketRemoteEndpointImplServer = webSocketRemoteEndpointImplServer;
    }

    @Override
    public void onWritePossible() {
        webSocketRemoteEndpointImplServer.onWritePossible(false);
    }

    @Override
    public void onError(Throwable throwable) {
        webSocketHttpUpgradeHandler.onError(throwable);
    }
}
