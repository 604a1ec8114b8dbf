/*
 * Performs the server side of the WebSocket opening handshake on a servlet request. Callers run
 * isWebSocketUpgradeRequest first as a cheap test. doUpgrade then checks the Connection, version
 * and key headers, and lets the endpoint's configurator judge the origin and choose the
 * subprotocol and extensions. It writes the 101 response headers, builds the endpoint and hands
 * everything to a WebSocketHttpUpgradeHandler obtained from the servlet upgrade. Every rejection
 * sets a status and returns before any upgrade, and both private token helpers share the same
 * comma-splitting rules.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

import jeus.util.message.JeusMessageBundles;
import jeus.util.security.encrypt.Base64Coder;
import jeus.websocket.Constants;
import jeus.websocket.Util;
import jeus.websocket.WebSocketHandShakeResponseImpl;
import jeus.websocket.logger.message.JeusMessage_WebSocketContainer;
import jeus.websocket.pojo.PojoEndpointServer;

/**
 * The class which handles the server side of the WebSocket upgrade handshake.
 */
public class UpgradeUtil {
    private UpgradeUtil() {
    }

    /**
     * Fixed value hashed after the client's key to form Sec-WebSocket-Accept; encoded as
     * ISO-8859-1 so each character becomes exactly one byte.
     */
    private static final byte[] WS_ACCEPT =
            Constants.WS_ACCEPT_GUID.getBytes(Constants.ISO_8859_1);

    /**
     * @return boolean upgrade request or not
     */
    public static boolean isWebSocketUpgradeRequest(ServletRequest request, ServletResponse response) {
        // Only a GET whose Upgrade header holds a websocket token counts. The instanceof checks
        // come first so the casts after them cannot fail, and a non-HTTP request or response
        // simply yields false. The token match ignores case, so 'WebSocket' also passes.
        return (request instanceof HttpServletRequest &&
                response instanceof HttpServletResponse &&
                "GET".equals(((HttpServletRequest) request).getMethod()) &&
                headerContainsToken((HttpServletRequest) request, "Upgrade", "websocket"));
    }

    public static void doUpgrade(WebSocketServerContainer webSocketServerContainer,
                                 HttpServletRequest req, HttpServletResponse resp,
                                 ServerEndpointConfig sec, Map<String, String> pathParameters) throws ServletException, IOException {

        // Information required to send the server handshake message
        String key;
        String subProtocol = null;

        // Connection
        if (!headerContainsToken(req, "Connection", "upgrade")) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Sec-WebSocket-Version
        if (!headerContainsToken(req, "Sec-WebSocket-Version", Constants.WS_VERSION)) {
            // Any version other than 13 gets status 426 plus a Sec-WebSocket-Version: 13 header
            // naming the supported version, and no upgrade takes place.
            resp.setStatus(426);
            resp.setHeader("Sec-WebSocket-Version", Constants.WS_VERSION);
            return;
        }

        // Sec-WebSocket-Key
        key = req.getHeader("Sec-WebSocket-Key");
        // Only presence is checked; the raw value goes straight into the accept hash.
        if (key == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Origin
        ServerEndpointConfig.Configurator configurator = sec.getConfigurator();
        // A config without its own configurator falls back to the default one, so every later step
        // can call the configurator unconditionally.
        if (configurator == null) {
            configurator = new DefaultServerEndpointConfigurator();
        }

        String origin = req.getHeader("Origin");
        // origin is null when the header is absent; the configurator decides whether that is
        // acceptable, and a refusal ends with 403.
        if (!configurator.checkOrigin(origin)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Sec-WebSocket-Protocol
        List<String> subProtocols = getTokensFromHeader(req, "Sec-WebSocket-Protocol");
        // Client tokens from all Sec-WebSocket-Protocol headers, in order, are matched against the
        // endpoint's supported list; the result may be null or empty, and the header below is
        // written only when it is neither.
        subProtocol = configurator.getNegotiatedSubprotocol(sec.getSubprotocols(), subProtocols);

        // Handshake response headers
        resp.setStatus(HttpServletResponse.SC_SWITCHING_PROTOCOLS);
        resp.setHeader("Upgrade", "websocket");
        resp.setHeader("Connection", "upgrade");
        resp.setHeader("Sec-WebSocket-Accept", getWebSocketAccept(key));
        if (subProtocol != null && !subProtocol.isEmpty()) {
            resp.setHeader("Sec-WebSocket-Protocol", subProtocol);
        }

        // Sec-WebSocket-Extensions
        // Header is optional.
        // Configurator.getNegotiatedExtensions() is called,
        // even if there aren't any Sec-WebSocket-Extensions Headers.
        List<Extension> extensionsRequested = new ArrayList<>();
        // Every header value is parsed into the same list, so extension offers spread over several
        // header lines accumulate in order.
        Enumeration<String> extHeaders = req.getHeaders("Sec-WebSocket-Extensions");
        while (extHeaders.hasMoreElements()) {
            Util.parseExtensionHeader(extensionsRequested, extHeaders.nextElement());
        }

        // Negotiate against the installed extensions
        List<Extension> installedExtensions = sec.getExtensions();
        // A null here, and a null result from the configurator below, are replaced by empty lists
        // so the later checks and the handler never see null.
        if (installedExtensions == null) {
            installedExtensions = Collections.emptyList();
        }

        List<Extension> negotiatedExtensions =
                configurator.getNegotiatedExtensions(installedExtensions, extensionsRequested);

        if (negotiatedExtensions == null) {
            negotiatedExtensions = Collections.emptyList();
        }

        // The header is sent only when at least one extension was negotiated; the first name is
        // appended before the loop so commas fall only between names, e.g. extensions A and B give
        // 'A,B'.
        if (!negotiatedExtensions.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Iterator<Extension> iter = negotiatedExtensions.iterator();
            sb.append(iter.next().getName());


            while (iter.hasNext()) {
                sb.append(',');
                sb.append(iter.next().getName());
            }
            resp.setHeader("Sec-WebSocket-Extensions", sb.toString());
        }

        // Build the response
        WebSocketHandShakeRequestImpl handshakeRequest = new WebSocketHandShakeRequestImpl(req);
        WebSocketHandShakeResponseImpl handshakeResponse = new WebSocketHandShakeResponseImpl();
        // This same object is passed to modifyHandshake and later to preInit as the endpoint
        // config, so anything the configurator sets on it reaches the session.
        WebSocketServerEndpointConfigPerSession config = new WebSocketServerEndpointConfigPerSession(sec, pathParameters);

        // The configurator may add response headers; each value is copied with its own addHeader
        // call, so multi-valued headers keep every value.
        configurator.modifyHandshake(config, handshakeRequest, handshakeResponse);
        for (Map.Entry<String, List<String>> entry : handshakeResponse.getHeaders().entrySet()) {
            for (String headerValue : entry.getValue()) {
                resp.addHeader(entry.getKey(), headerValue);
            }
        }

        // Programmatic endpoints come from the configurator; anything else is a POJO endpoint
        Endpoint ep;
        try {
            Class<?> clazz = sec.getEndpointClass();
            // A class extending Endpoint is instantiated through the configurator; any other class
            // is served through a new PojoEndpointServer.
            if (Endpoint.class.isAssignableFrom(clazz)) {
                ep = (Endpoint) configurator.getEndpointInstance(clazz);
            } else {
                ep = new PojoEndpointServer();
            }

        } catch (InstantiationException e) {
            // By this point the 101 status and headers are already set on the response.
            throw new ServletException(e);
        }

        // Process the request
        WebSocketHttpUpgradeHandler webSocketHttpUpgradeHandler =
                req.upgrade(WebSocketHttpUpgradeHandler.class);

        // preInit stores everything now because the handler's init runs only later, once the
        // container hands over the connection, and init fails if no endpoint was stored.
        webSocketHttpUpgradeHandler.preInit(ep, config, webSocketServerContainer, handshakeRequest,
                negotiatedExtensions, subProtocol, pathParameters, req.isSecure());
    }

    /**
     * Returns true as soon as any trimmed comma-separated token in any value of the header equals
     * target ignoring case; a missing header returns false, and StringTokenizer skips empty
     * tokens.
     */
    private static boolean headerContainsToken(HttpServletRequest req, String headerName, String target) {
        Enumeration<String> headers = req.getHeaders(headerName);
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            StringTokenizer tokenizer = new StringTokenizer(header, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();

                if (target.equalsIgnoreCase(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects every trimmed token from all values of the header in order, keeping duplicates;
     * e.g. 'chat, superchat' gives [chat, superchat], and a missing header gives an empty list,
     * never null.
     */
    private static List<String> getTokensFromHeader(HttpServletRequest req, String headerName) {
        List<String> result = new ArrayList<>();
        Enumeration<String> headers = req.getHeaders(headerName);
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            StringTokenizer tokenizer = new StringTokenizer(header, ",");
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken().trim());
            }
        }
        return result;
    }

    /**
     * @param key required to hash in sha1 algorithm
     * @return hashed key
     */
    private static String getWebSocketAccept(String key) throws ServletException {
        MessageDigest sha1Helper;
        try {
            // A missing SHA-1 provider becomes a ServletException with a bundled message.
            sha1Helper = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0014), e);
        }

        sha1Helper.reset();
        sha1Helper.update(key.getBytes(Constants.ISO_8859_1));
        // The key bytes go in first, then digest(WS_ACCEPT) appends the fixed value and completes
        // the hash; the 20-byte SHA-1 result is Base64-encoded for Sec-WebSocket-Accept, matching
        // the client's hash of key followed by the fixed value.
        return Base64Coder.byteArrayToBase64(sha1Helper.digest(WS_ACCEPT));
    }
}
