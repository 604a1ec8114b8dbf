/*
 * Servlet filter that sends WebSocket upgrade requests for mapped paths into the handshake and
 * lets every other request continue down the chain. init reads the server container from a servlet
 * context attribute. doFilter builds the request path and asks the container for a matching
 * endpoint. On a match it passes the config and path parameters to UpgradeUtil.doUpgrade instead
 * of continuing the chain.
 */
package jeus.websocket.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSocketFilter implements Filter {
    static final String FILTER_NAME = "JEUS WebSocket(JSR 356) Filter";

    private WebSocketServerContainer serverContainer;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        serverContainer = (WebSocketServerContainer) filterConfig.getServletContext().getAttribute("javax.websocket.server.ServerContainer");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        if (!UpgradeUtil.isWebSocketUpgradeRequest(servletRequest, servletResponse)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        String path;
        // The lookup path is servlet path plus path info, e.g. '/ws' and '/chat/1' give
        // '/ws/chat/1'; the context path is not part of it.
        String pathInfo = httpServletRequest.getPathInfo();
        if (pathInfo == null) {
            path = httpServletRequest.getServletPath();
        } else {
            path = httpServletRequest.getServletPath() + pathInfo;
        }

        WebSocketMappingResult result = serverContainer.findMapping(path);
        // An upgrade request with no matching endpoint passes through unchanged.
        if (result == null) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // The chain is not continued after an upgrade, so later filters and the servlet never see
        // this request.
        UpgradeUtil.doUpgrade(serverContainer, httpServletRequest, httpServletResponse,
                result.getConfig(), result.getPathParams());
    }

    @Override
    public void destroy() {
    }
}
