/*
 * Connects to the URI given first, then sends each later argument as a text message and prints one
 * reply per message. onMessage puts incoming replies on a queue, and main takes from that queue
 * after each send.
 */
package example;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * The example client: java example.EchoClient URI MESSAGE... sends each message and prints the
 * reply.
 */
@ClientEndpoint
public class EchoClient {

    /**
     * Hands each reply from the thread that delivers messages to main; the queue is unbounded.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @OnMessage
    public void onMessage(String message) {
        replies.add(message);
    }

    public static void main(String[] args) throws Exception {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        EchoClient client = new EchoClient();
        // Closing the session is left to try-with-resources, after the last message.
        try (Session session = container.connectToServer(client, URI.create(args[0]))) {
            for (int i = 1; i < args.length; i++) {
                session.getBasicRemote().sendText(args[i]);
                // Waits up to 10 seconds and prints null if no reply arrives in that time.
                System.out.println(client.replies.poll(10, TimeUnit.SECONDS));
            }
        }
    }
}
