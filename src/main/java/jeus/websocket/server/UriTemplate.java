package jeus.websocket.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.DeploymentException;

import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * An endpoint path such as "/chat/{room}", split into segments, or a request path to match against
 * one.
 */
public class UriTemplate {

    /** The segments in order, as written. */
    private final List<String> segments = new ArrayList<>();
    /** For each segment, the name of its parameter, or null for a literal. */
    private final List<String> parameterNames = new ArrayList<>();
    private final String normalizedPath;
    private boolean hasParameters;

    public UriTemplate(String path) throws DeploymentException {
        if (path == null || !path.startsWith("/")) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0008, path));
        }
        StringBuilder normalized = new StringBuilder();
        Set<String> names = new HashSet<>();
        // "/" alone has no segment.
        String[] parts = path.length() == 1 ? new String[0] : path.substring(1).split("/", -1);
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0025, path));
            }
            normalized.append('/');
            boolean parameter = part.startsWith("{") && part.endsWith("}") && part.length() > 2;
            String name = parameter ? part.substring(1, part.length() - 1) : part;
            if (name.indexOf('{') >= 0 || name.indexOf('}') >= 0) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0007, part, path));
            }
            if (parameter) {
                if (!names.add(name)) {
                    throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0024, name));
                }
                // Parameters are numbered in order, so their names do not count in comparisons.
                normalized.append('{').append(names.size()).append('}');
                hasParameters = true;
            } else {
                normalized.append(part);
            }
            segments.add(part);
            parameterNames.add(parameter ? name : null);
        }
        normalizedPath = normalized.length() == 0 ? "/" : normalized.toString();
    }

    public boolean hasParameters() {
        return hasParameters;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public String getNormalizedPath() {
        return normalizedPath;
    }

    /**
     * The parameter values by name when the request path fits this template, else null.
     */
    public Map<String, String> match(UriTemplate path) {
        if (path.getSegmentCount() != getSegmentCount()) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            String value = path.segments.get(i);
            if (parameterNames.get(i) != null) {
                result.put(parameterNames.get(i), value);
            } else if (!segments.get(i).equals(value)) {
                return null;
            }
        }
        return result;
    }
}
