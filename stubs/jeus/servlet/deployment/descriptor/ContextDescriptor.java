/*
 * Stand-in for the host's deployment descriptor of a web application: its WebSocket settings and
 * its properties.
 */
package jeus.servlet.deployment.descriptor;

import jeus.xml.binding.jeusDD.PropertiesType;

public class ContextDescriptor {

    private final WebSocketDescriptor webSocketDescriptor = new WebSocketDescriptor();
    private final PropertiesType properties = new PropertiesType();

    public WebSocketDescriptor getWebSocketDescriptor() {
        return webSocketDescriptor;
    }

    public PropertiesType getProperties() {
        return properties;
    }
}
