/*
 * ContainerProvider for the javax.websocket lookup; each getContainer call builds a fresh
 * WebSocketContainerImpl with false passed in.
 */
package jeus.websocket;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

public class WebSocketContainerProvider extends ContainerProvider {

    protected WebSocketContainer getContainer() {
        return new WebSocketContainerImpl(false);
    }

}
