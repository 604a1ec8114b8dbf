/*
 * Servlet upgrade handler that turns an upgraded HTTP connection into a WebSocket session. First
 * doUpgrade calls preInit to store the endpoint, config, handshake snapshot, extensions,
 * subprotocol, path parameters and secure flag. The container later calls init with the
 * WebConnection, which builds the remote endpoint, session and frame reader, opens the endpoint,
 * registers the session and installs the write and read listeners. After that the read listener
 * reports failures through onError and close, and destroy closes the connection.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketHttpUpgradeHandler implements HttpUpgradeHandler {
    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.SERVER);
    private Endpoint endpoint;
    private EndpointConfig endpointConfig;

    private WebSocketServerContainer webSocketServerContainer;
    private WebSocketHandShakeRequestImpl handshakeRequest;
    private List<Extension> negotiatedExtensions;
    private String subProtocol;
    private Map<String, String> pathParameters;
    private boolean secure;
    private WebConnection connection;
    private WebSocketSession webSocketSession;

    @Override
    public void destroy() {
        // connection is set only in init, so a handler destroyed before init does nothing; close
        // failures are logged and swallowed so destroy never throws.
        if (connection != null) {
            try {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0015_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0015_LEVEL, JeusMessage_WebSocketServer._0015,
                            webSocketSession);
                }
                connection.close();
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0006_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0006_LEVEL, JeusMessage_WebSocketServer._0006,
                            webSocketSession, e);
                }
            }
        }
    }

    void onError(Throwable throwable) {
        // Errors reach the endpoint only while the session is open, so a failure after close is
        // not reported to it.
        if (webSocketSession.isOpen()) {
            endpoint.onError(webSocketSession, throwable);
        }
    }

    void close(CloseReason closeReason) {
        // Closes through the session with whatever reason the read listener chose.
        webSocketSession.onClose(closeReason);
    }

    /**
     * Receives all the information required to create the WebSocket session.
     */
    public void preInit(Endpoint endpoint, EndpointConfig endpointConfig,
                        WebSocketServerContainer webSocketServerContainer, WebSocketHandShakeRequestImpl handshakeRequest,
                        List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
                        boolean secure){
        // Only stores values; it must run before init, which rejects a handler whose endpoint is
        // still null.
        this.endpoint = endpoint;
        this.endpointConfig = endpointConfig;
        this.webSocketServerContainer = webSocketServerContainer;
        this.handshakeRequest = handshakeRequest;
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
    }

    @Override
    public void init(WebConnection webConnection) {
        // init without a prior preInit fails here, before any stream is touched.
        if (endpoint == null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0005));
        }
        connection = webConnection;
        ServletInputStream sis;
        ServletOutputStream sos;
        try {
            sis = webConnection.getInputStream();
            sos = webConnection.getOutputStream();
        } catch (IOException e) {
            // init cannot declare IOException, so failure to get either stream is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }

        try {
            WebSocketRemoteEndpointImplServer webSocketRemoteEndpointImplServer =
                    new WebSocketRemoteEndpointImplServer(webConnection, sos, webSocketServerContainer);
            WebSocketSession wsSession = new WebSocketSession(endpoint, webSocketRemoteEndpointImplServer, webSocketServerContainer,
                    handshakeRequest, negotiatedExtensions, subProtocol, pathParameters, secure, endpointConfig,
                    "peer=" + handshakeRequest.getPeerInfo());
            webSocketSession = wsSession;

            if (logger.isLoggable(JeusMessage_WebSocketServer._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketServer._0016_LEVEL, JeusMessage_WebSocketServer._0016, webSocketSession);
            }

            WebSocketFrameServer wsFrame = new WebSocketFrameServer(sis, wsSession);

            // Installed before onOpen so anything the endpoint sends from onOpen goes to an output
            // stream already in non-blocking mode with its listener.
            sos.setWriteListener(new WebSocketWriteListener(this, webSocketRemoteEndpointImplServer));
            endpoint.onOpen(wsSession, endpointConfig);
            webSocketServerContainer.registerSession(endpoint, wsSession);
            // Installed last, after onOpen and registration, so incoming frames are processed only
            // for an opened endpoint whose session the container already tracks.
            sis.setReadListener(new WebSocketReadListener(this, wsFrame, wsSession));
        } catch (DeploymentException e) {
            // A DeploymentException from building the session is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
