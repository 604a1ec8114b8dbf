package jeus.websocket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;

public class WebSocketHandShakeResponseImpl implements HandshakeResponse {

    private final Map<String, List<String>> headers;

    public WebSocketHandShakeResponseImpl() {
        // The server's response, to which the configurator's modifyHandshake may add headers.
        this.headers = new CaseInsensitiveHeaderNameMap(new HashMap<String, List<String>>(), false);
    }

    public WebSocketHandShakeResponseImpl(Map<String, List<String>> headers) {
        // A received response's headers are exposed with case-insensitive lookup and are
        // read-only: put, remove and clear throw UnsupportedOperationException.
        this.headers = new CaseInsensitiveHeaderNameMap(headers, true);
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
