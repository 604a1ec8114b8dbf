/*
 * Snapshot of the upgrade request exposed through the JSR 356 HandshakeRequest interface. The
 * constructor captures the query string, principal, sessions, URI, parameters, headers and peer
 * once, during the handshake, and the getters return those captured values. Only isUserInRole and
 * getContextPathAdjusted still call the wrapped servlet request. The upgrade handler uses
 * getPeerInfo to build the session's loggable id once the request is no longer valid.
 */
package jeus.websocket.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.server.HandshakeRequest;

import jeus.servlet.engine.Context;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.websocket.CaseInsensitiveHeaderNameMap;

/**
 * Keeps the handshake request's state, captured when the handshake is processed.
 */
public class WebSocketHandShakeRequestImpl implements HandshakeRequest{
    private final HttpServletRequest request;
    private final URI requestUri;
    private final Map<String, List<String>> parameterMap;
    private final String queryString;
    private final Principal userPrincipal;
    private final Map<String, List<String>> headers;
    private final HttpSession httpSession;
    private final WebSession webSession;
    private final String peerInfo;

    public WebSocketHandShakeRequestImpl(final HttpServletRequest request) {
        this.request = request;
        this.queryString = request.getQueryString();
        this.userPrincipal = request.getUserPrincipal();
        // Remote address and port joined by a colon, e.g. address A and port 51234 give 'A:51234'.
        this.peerInfo = request.getRemoteAddr() + ":" + request.getRemotePort();

        // getSession(false) never creates a session; with no session both httpSession and
        // webSession stay null.
        HttpSession httpSession = request.getSession(false);
        WebSession webSession = null;
        if(httpSession != null){
            // The servlet context is cast to the server's Context to reach its session manager,
            // which is queried with the HTTP session id for the matching WebSession.
            Context servletContext = (Context)request.getServletContext();
            WebSessionManager webSessionManager = servletContext.getWebSessionManager();
            webSession = webSessionManager.getSession(httpSession.getId());
            assert (webSession != null);
        }
        this.httpSession = httpSession;
        this.webSession = webSession;

        // Rebuilds path plus '?' plus raw query, e.g. '/app/ws' with 'id=7' gives '/app/ws?id=7';
        // text URI cannot parse is rethrown as IllegalArgumentException, which propagates out of
        // the handshake.
        StringBuilder sb = new StringBuilder(request.getRequestURI());
        if (queryString != null) {
            sb.append("?");
            sb.append(queryString);
        }
        URI uri;
        try {
            uri = new URI(sb.toString());
        } catch (URISyntaxException use) {
            throw new IllegalArgumentException(use);
        }
        requestUri = uri;

        // Each String[] becomes an unmodifiable list inside an unmodifiable map, so endpoints can
        // read parameters but not change them.
        Map<String, String[]> originalParameterMap = request.getParameterMap();
        Map<String, List<String>> newParameterMap = new HashMap<>(originalParameterMap.size());
        for(Map.Entry<String, String[]> entry : originalParameterMap.entrySet()){
            newParameterMap.put(entry.getKey(), Collections.unmodifiableList(Arrays.asList(entry.getValue())));
        }
        parameterMap = Collections.unmodifiableMap(newParameterMap);

        // Keeps every value of every header name as an unmodifiable list in the order the request
        // returned them.
        Map<String, List<String>> newHeaders = new HashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while(headerNames.hasMoreElements()){
            String headerName = headerNames.nextElement();
            newHeaders.put(headerName, Collections.unmodifiableList(Collections.list(request.getHeaders(headerName))));
        }
        headers = new CaseInsensitiveHeaderNameMap(newHeaders, true);
    }

    /**
     * Returns the headers.
     */
    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Returns the User Principal of the HTTP request.
     */
    @Override
    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    /**
     * Returns the requested URI.
     */
    @Override
    public URI getRequestURI() {
        return requestUri;
    }

    /**
     * Checks if the User is in role
     */
    @Override
    public boolean isUserInRole(String role) {
        // Not captured: each call asks the live request.
        return request.isUserInRole(role);
    }

    /**
     * Returns the http session object.
     */
    @Override
    public HttpSession getHttpSession() {
        return httpSession;
    }

    /**
     * Returns the web session of the session manager.
     */
    public WebSession getWebSession() {
        return webSession;
    }

    /**
     * Returns the request parameter map.
     */
    @Override
    public Map<String, List<String>> getParameterMap() {
        return parameterMap;
    }

    /**
     * Returns the query string.
     */
    @Override
    public String getQueryString() {
        return queryString;
    }

    /**
     * Returns the peer information.
     */
    public String getPeerInfo() {
        return peerInfo;
    }

    public String getContextPathAdjusted() {
        String contextPath = request.getContextPath();
        // The root context has an empty context path, returned as '/'; any other path is returned
        // unchanged.
        if (contextPath.isEmpty()) {
            return "/";
        }
        return contextPath;
    }
}
