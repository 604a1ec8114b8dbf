/*
 * Serves as the per-web-application WebSocket server container. The constructor reads the
 * context's WebSocket descriptor for buffer sizes, timeouts and the monitoring period, builds the
 * async send thread pool, installs the WebSocket filter on every path and registers the
 * write-timeout tracker as a background process. Endpoints may only be added before the servlet
 * context finishes initializing; each one goes either into an exact-path map or into template sets
 * grouped by segment count, and findMapping checks them in that order. Sessions opened by an
 * authenticated user are grouped by HTTP session id, so closeAuthenticatedSession can close all of
 * them at once. It also hands out session ids and exposes the executor and settings that remote
 * endpoints read.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Encoder;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import jeus.servlet.deployment.descriptor.WebSocketDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.ThreadPoolInfo;
import jeus.util.pool.ThreadPoolThreadFactory;
import jeus.websocket.WebSocketContainerImpl;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;
import jeus.websocket.pojo.PojoEndpointServer;
import jeus.websocket.pojo.PojoMethodMapping;
import jeus.websocket.property.PropertyEntry;
import jeus.websocket.property.WebSocketProperties;

public class WebSocketServerContainer extends WebSocketContainerImpl implements ServerContainer, ServerContainerManagementView {
    /**
     * Close reason sent to WebSocket sessions when the HTTP session they were authenticated under
     * is closed.
     */
    private static final CloseReason AUTHENTICATED_HTTP_SESSION_CLOSED =
            new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY,
                    JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0012));

    /**
     * One tracker for this container; each server remote endpoint obtains it through getTimeout
     * and registers unfinished writes with it.
     */
    private final WebSocketWriteTimeout webSocketWriteTimeout = new WebSocketWriteTimeout();
    private final Context servletContext;
    private WebSocketProperties webSocketProperties;

    /**
     * Paths without template parameters, mapped to their single config; a second config on the
     * same path is rejected.
     */
    private final Map<String,ServerEndpointConfig> configExactMatchMap = new HashMap<>();
    /**
     * Template paths grouped by segment count, each group sorted by normalized path, so a lookup
     * only scans templates with the same count.
     */
    private final Map<Integer, SortedSet<TemplatePathMatch>> configTemplateMatchMap = new HashMap<>();
    private final Set<ServerEndpointConfig> serverEndpointConfigs = new HashSet<>();

    private final boolean distributedSessionEnabled;
    private final boolean useWriteThroughPolicyForDistributedSession;

    /**
     * HTTP session id to the open WebSocket sessions of an authenticated user under that HTTP
     * session.
     */
    private final ConcurrentHashMap<String, Set<WebSocketSession>>
            authenticatedSessions = new ConcurrentHashMap<>();

    private final ThreadPoolExecutor asyncSendExecutor;
    private final String sessionIdPrefix;
    /**
     * Counter behind generateSessionId; incremented before use, so the first id ends in 1.
     */
    private final AtomicInteger sessionIds = new AtomicInteger();

    private final long blockingSendTimeoutInMillis;
    private final int monitoringPeriodInSeconds;

    /**
     * @param ctx The ServletContext of the web application associated with this
     *            container
     */
    WebSocketServerContainer(ServletContext ctx) {
        super(true);

        this.servletContext = (Context)ctx;
        WebSocketDescriptor webSocketDescriptor = servletContext.getContextDescriptor().getWebSocketDescriptor();

        // Container properties start empty and are then filled from the web application's context
        // descriptor properties.
        webSocketProperties = new WebSocketProperties(new HashMap<String, PropertyEntry>());
        webSocketProperties.init(servletContext.getContextDescriptor().getProperties());

        // Initialize defaults
        assert webSocketDescriptor != null;
        // Descriptor values become the defaults the base container applies to new sessions.
        setDefaultMaxBinaryMessageBufferSize(webSocketDescriptor.getMaxIncomdingBinaryMessageBufferSize());
        setDefaultMaxTextMessageBufferSize(webSocketDescriptor.getMaxIncomdingTextMessageBufferSize());

        blockingSendTimeoutInMillis = webSocketDescriptor.getBlockingSendTimeoutInMillis();

        setAsyncSendTimeout(webSocketDescriptor.getAsyncSendTimeoutInMillis());
        setDefaultMaxSessionIdleTimeout(webSocketDescriptor.getMaxSessionIdleTimeoutInMillis());
        long monitoringPeriodInMillis = webSocketDescriptor.getMonitoringPeriodInMillis();

        // The period is clamped to at least one second and then truncated to whole seconds: 500 ms
        // becomes 1 s, and 2500 ms becomes 2 s.
        if (monitoringPeriodInMillis < 1000) {
            monitoringPeriodInMillis = 1000;
        }

        this.monitoringPeriodInSeconds = (int) (monitoringPeriodInMillis / 1000);

        distributedSessionEnabled = webSocketDescriptor.isDistributedUserPropertiesEnabled();
        useWriteThroughPolicyForDistributedSession = webSocketDescriptor.isUseWriteThroughPolicy();

        // Worker thread names carry the virtual host and context path; the root context, whose
        // path is empty, appears as "/".
        StringBuilder threadNamePrefix = new StringBuilder("WebSocketServer-");
        threadNamePrefix.append(this.servletContext.getVirtualHost().getName()).append('-');

        String contextPath = ctx.getContextPath();

        if (contextPath.isEmpty()) { // ROOT
            threadNamePrefix.append("/");
        } else {
            threadNamePrefix.append(contextPath);
        }

        ThreadPoolThreadFactory wsThreadFactory = new ThreadPoolThreadFactory(threadNamePrefix.toString(), true);

        ThreadPoolDescriptor webSocketExecutorDescriptor = webSocketDescriptor.getWebSocketExecutorDescriptor();

        int maxQueue = webSocketExecutorDescriptor.getMaxQueue();

        final LinkedBlockingQueue<Runnable> workQueue;

        // A positive maxQueue bounds the work queue; zero or a negative value leaves it unbounded.
        if (maxQueue > 0) {
            workQueue = new LinkedBlockingQueue<>(maxQueue);
        } else {
            workQueue = new LinkedBlockingQueue<>();
        }

        asyncSendExecutor = new ThreadPoolExecutor(
                webSocketExecutorDescriptor.getMinThreadNum(),
                webSocketExecutorDescriptor.getMaxThreadNum(),
                webSocketExecutorDescriptor.getMaxIdleTime(),
                TimeUnit.MILLISECONDS,
                workQueue,
                wsThreadFactory);

        // Registers the WebSocket filter for every URL, async-capable, on REQUEST and FORWARD
        // dispatches, after any filters already declared.
        FilterRegistration.Dynamic filterRegistrationDynamic =
                ctx.addFilter(WebSocketFilter.FILTER_NAME, new WebSocketFilter());

        filterRegistrationDynamic.setAsyncSupported(true);

        EnumSet<DispatcherType> types = EnumSet.of(
                DispatcherType.REQUEST, DispatcherType.FORWARD);

        filterRegistrationDynamic.addMappingForUrlPatterns(types, true, "/*");

        // Prefix for generated session ids, so ids from different applications differ by context
        // name.
        sessionIdPrefix = this.servletContext.getContextName() + "-";

        registerBackgroundProcess(webSocketWriteTimeout);
    }

    @Override
    public void addEndpoint(Class<?> endpointClass)
            throws DeploymentException {

        // Rejects additions once the context is initialized, before any reflection on the class.
        checkDeployState();

        ServerEndpoint annotation = endpointClass.getAnnotation(ServerEndpoint.class);

        // Only classes annotated with ServerEndpoint can be added this way.
        if (annotation == null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0002, endpointClass.getName()));
        }

        String path = annotation.value();

        // Encoders are instantiated here so a bad encoder fails deployment instead of the first
        // send.
        validateEncoders(annotation.encoders());

        PojoMethodMapping methodMapping = new PojoMethodMapping(endpointClass, annotation.decoders());

        Class<? extends ServerEndpointConfig.Configurator> configuratorClazz =
                annotation.configurator();
        ServerEndpointConfig.Configurator configurator = null;

        // The plain Configurator class means no custom one was declared, so configurator stays
        // null; any other class must have a usable no-argument constructor.
        if (!configuratorClazz.equals(ServerEndpointConfig.Configurator.class)) {
            try {
                configurator = annotation.configurator().newInstance();
            } catch (Exception e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(
                        JeusMessage_WebSocketServer._0003, annotation.configurator().getName(), endpointClass.getName()), e);
            }
        }


        ServerEndpointConfig serverEndpointConfig =
                ServerEndpointConfig.Builder.create(
                        endpointClass, path).decoders(Arrays.asList(annotation.decoders()))
                        .encoders(Arrays.asList(annotation.encoders()))
                        .subprotocols(Arrays.asList(annotation.subprotocols()))
                        .configurator(configurator)
                        .build();

        // The method mapping travels inside the config's user properties so the POJO endpoint can
        // find its annotated methods.
        serverEndpointConfig.getUserProperties().put(
                PojoEndpointServer.POJO_METHOD_MAPPING_KEY, methodMapping);

        addEndpoint(serverEndpointConfig);
    }


    @Override
    public void addEndpoint(ServerEndpointConfig serverConfig) throws DeploymentException {

        checkDeployState();

        String path = serverConfig.getPath();

        // Parsing the path as a template decides which map it goes into; a path that fails to
        // parse throws DeploymentException.
        UriTemplate uriTemplate = new UriTemplate(path);

        if (uriTemplate.hasParameters()) {
            Integer key = Integer.valueOf(uriTemplate.getSegmentCount());
            SortedSet<TemplatePathMatch> templatePathMatches =
                    configTemplateMatchMap.get(key);

            if (templatePathMatches == null) {
                templatePathMatches = new TreeSet<>(TemplatePathMatchComparator.getInstance());
                SortedSet<TemplatePathMatch> templatePathMatchesInMap =
                        configTemplateMatchMap.put(key, templatePathMatches);

                if (templatePathMatchesInMap != null) {
                    templatePathMatches = templatePathMatchesInMap;
                }
            }

            // The set's comparator treats equal normalized paths as the same entry, so add returns
            // false for a template already present in this group, and deployment fails.
            if (!templatePathMatches.add(
                    new TemplatePathMatch(serverConfig, uriTemplate))) {
                throw new DeploymentException(JeusMessageBundles.getMessage(
                        JeusMessage_WebSocketServer._0009, path, serverConfig.getEndpointClass()));
            }
        } else {
            // An exact path seen before causes a DeploymentException naming the path and endpoint
            // class.
            ServerEndpointConfig old = configExactMatchMap.put(path, serverConfig);

            if (old != null) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0009, path,
                        serverConfig.getEndpointClass()));
            }
        }
        // Reached only when the path was not a duplicate, so this set holds each accepted config
        // once.
        serverEndpointConfigs.add(serverConfig);
    }

    private void checkDeployState() throws DeploymentException {
        // Throws IllegalStateException, not DeploymentException, once the servlet context reports
        // it is initialized.
        if (servletContext.isContextInitialized()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0011));
        }
    }

    /**
     * Returns the config and path parameters for a request path, or null when nothing matches;
     * exact paths win over templates and have no parameters.
     */
    public WebSocketMappingResult findMapping(String path) {

        ServerEndpointConfig serverEndpointConfig =
                configExactMatchMap.get(path);

        if (serverEndpointConfig != null) {
            return new WebSocketMappingResult(
                    serverEndpointConfig, Collections.<String,String>emptyMap());
        }
        UriTemplate pathUriTemplate;
        try {
            // The request path is parsed with the same template parser so its segment count can
            // pick the template group.
            pathUriTemplate = new UriTemplate(path);
        } catch (DeploymentException e) {
            // The provided path is invalid, so there is no mapping
            return null;
        }

        // Not an exact match - try the templates
        Integer key = Integer.valueOf(pathUriTemplate.getSegmentCount());
        SortedSet<TemplatePathMatch> templatePathMatches =
                configTemplateMatchMap.get(key);

        if (templatePathMatches == null) {
            // No templates with an equal number of segments so there will be
            // no matches
            return null;
        }

        // List is in alphabetical order of normalized templates.
        Map<String,String> pathParams = null;
        // Templates are tried in normalized-path order and the first one that yields parameters
        // wins; serverEndpointConfig is still null from the failed exact lookup, so it stays null
        // if none match.
        for (TemplatePathMatch templatePathMatch : templatePathMatches) {
            pathParams = templatePathMatch.getUriTemplate().match(pathUriTemplate);
            if (pathParams != null) {
                serverEndpointConfig = templatePathMatch.getConfig();
                break;
            }
        }

        if (serverEndpointConfig == null) {
            // No match
            return null;
        }

        return new WebSocketMappingResult(serverEndpointConfig, pathParams);
    }


    /**
     * Read by each server remote endpoint at construction to register and unregister unfinished
     * writes.
     */
    protected WebSocketWriteTimeout getTimeout() {
        return webSocketWriteTimeout;
    }


    @Override
    protected void registerSession(Endpoint endpoint,
                                   WebSocketSession webSocketSession) {
        super.registerSession(endpoint, webSocketSession);
        // Only sessions that are open, have a user principal and carry an HTTP session id are
        // tracked for closing along with their HTTP session.
        if (webSocketSession.isOpen() &&
                webSocketSession.getUserPrincipal() != null &&
                webSocketSession.getHttpSessionId() != null) {
            registerAuthenticatedSession(webSocketSession,
                    webSocketSession.getHttpSessionId());
        }
    }


    @Override
    protected void unregisterSession(Endpoint endpoint,
                                     WebSocketSession webSocketSession) {
        // Removed from the authenticated group before the base class unregisters it; unlike
        // registration, openness is not checked here.
        if (webSocketSession.getUserPrincipal() != null &&
                webSocketSession.getHttpSessionId() != null) {
            unregisterAuthenticatedSession(webSocketSession,
                    webSocketSession.getHttpSessionId());
        }
        super.unregisterSession(endpoint, webSocketSession);
    }


    /**
     * {@inheritDoc}
     *
     * Session IDs are the context name followed by a hexadecimal counter,
     * so they are unique within this container.
     */
    @Override
    public String generateSessionId() {
        // Example: context name "app" and counter value 26 give "app-1a". After Integer.MAX_VALUE
        // the counter wraps to negative and toHexString prints the two's-complement digits, such
        // as "80000000".
        return sessionIdPrefix + Integer.toHexString(sessionIds.incrementAndGet());
    }

    public WebSocketProperties getWebSocketProperties() {
        return webSocketProperties;
    }

    @Override
    protected String getWebSocketContainerName() {
        return "WebSocketContainer-" + servletContext.getContextName();
    }

    private void registerAuthenticatedSession(WebSocketSession webSocketSession,
                                               String httpSessionId) {
        // A set backed by a concurrent map lets sessions be added and removed from several threads
        // without locking.
        Set<WebSocketSession> wsSessions = authenticatedSessions.get(httpSessionId);
        if (wsSessions == null) {
            wsSessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
            // If another thread stored a set first, putIfAbsent returns it and that set is used,
            // so neither thread's session is lost.
            Set<WebSocketSession> wsSessionsInMap =
                    authenticatedSessions.putIfAbsent(httpSessionId, wsSessions);
            if (wsSessionsInMap != null) {
                wsSessions = wsSessionsInMap;
            }
        }
        wsSessions.add(webSocketSession);
    }


    private void unregisterAuthenticatedSession(WebSocketSession webSocketSession,
                                               String httpSessionId) {
        Set<WebSocketSession> wsSessions = authenticatedSessions.get(httpSessionId);
        // The set stays in the map even when it becomes empty; only closeAuthenticatedSession
        // removes the entry.
        if (wsSessions != null) {
            wsSessions.remove(webSocketSession);
        }
    }

    /**
     * Closes every WebSocket session tracked under the HTTP session id with a policy-violation
     * reason.
     */
    public void closeAuthenticatedSession(String httpSessionId) {
        // Removing the entry first means sessions unregistering while they close find no set to
        // update.
        Set<WebSocketSession> wsSessions = authenticatedSessions.remove(httpSessionId);

        if (wsSessions != null && !wsSessions.isEmpty()) {
            for (WebSocketSession wsSession : wsSessions) {
                try {
                    // A failure to close one session is ignored so the rest are still closed.
                    wsSession.close(AUTHENTICATED_HTTP_SESSION_CLOSED);
                } catch (IOException e) {
                    // Ignore failures to close
                }
            }
        }
    }


    public ThreadPoolExecutor getAsyncSendExecutor() {
        return asyncSendExecutor;
    }

    @Override
    public void destroy() {
        // The executor is stopped before the base destroy; once it is shut down, remote endpoints
        // report send results on the calling thread instead.
        asyncSendExecutor.shutdownNow();
        super.destroy();
    }

    @Override
    protected int getMonitoringPeriod() {
        // Whole seconds, never less than 1 because of the clamp in the constructor.
        return monitoringPeriodInSeconds;
    }

    /**
     * Pairs an endpoint config with its parsed template so a match can return the config.
     */
    private static class TemplatePathMatch {

        private final ServerEndpointConfig config;
        private final UriTemplate uriTemplate;


        public TemplatePathMatch(ServerEndpointConfig config,
                                  UriTemplate uriTemplate) {
            this.config = config;
            this.uriTemplate = uriTemplate;
        }


        public ServerEndpointConfig getConfig() {
            return config;
        }


        public UriTemplate getUriTemplate() {
            return uriTemplate;
        }
    }


    private static class TemplatePathMatchComparator implements Comparator<TemplatePathMatch> {

        private static final TemplatePathMatchComparator INSTANCE = new TemplatePathMatchComparator();

        public static TemplatePathMatchComparator getInstance() {
            return INSTANCE;
        }

        @Override
        public int compare(TemplatePathMatch tpm1, TemplatePathMatch tpm2) {
            // Orders by normalized path, which also defines duplicates for the template sets: two
            // templates whose normalized paths compare equal cannot both be added.
            return tpm1.getUriTemplate().getNormalizedPath().compareTo(
                    tpm2.getUriTemplate().getNormalizedPath());
        }
    }

    private static void validateEncoders(Class<? extends Encoder>[] encoders)
            throws DeploymentException {
        for (Class<? extends Encoder> encoder : encoders) {
            // Need to instantiate encoder to ensure it is valid and that
            // deployment can be failed if it is not
            try {
                // Each encoder needs a public no-argument constructor; the instance is discarded
                // and any failure becomes a DeploymentException naming the encoder.
                encoder.newInstance();
            } catch (Exception e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0010, encoder.getName()), e);
            }
        }
    }

    /**
     * Returns whether the write-through policy for distributed session should be used or not.
     *
     * @return {@code true} if the write-through policy is used, otherwise {@code false}
     */
    public boolean isUseWriteThroughPolicyForDistributedSession() {
        return useWriteThroughPolicyForDistributedSession;
    }

    public Collection<ServerEndpointConfig> getServerEndpointConfigs() {
        // Returns the live set itself, holding every config accepted by addEndpoint.
        return serverEndpointConfigs;
    }

    public ThreadPoolInfo getSnapshotOfAsyncSendWorkerThreads(
            boolean getStackTrace) {
        // Snapshot of the async send pool's worker threads, with stack traces when requested.
        return asyncSendExecutor.getThreadPoolInfo(getStackTrace);
    }

    /**
     * Read once by each server remote endpoint and returned as its blocking send timeout.
     */
    long getBlockingSendTimeoutInMillis() {
        return blockingSendTimeoutInMillis;
    }

    public boolean isDistributedSessionEnabled() {
        return distributedSessionEnabled;
    }

}
