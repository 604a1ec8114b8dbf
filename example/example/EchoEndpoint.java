package example;

import java.io.IOException;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

/**
 * The example web application's endpoint: echoes each text message, prefixed with the room.
 */
@ServerEndpoint("/echo/{room}")
public class EchoEndpoint {

    @OnMessage
    public String echo(String message, @PathParam("room") String room, Session session) throws IOException {
        return "[" + room + "] " + message;
    }
}
