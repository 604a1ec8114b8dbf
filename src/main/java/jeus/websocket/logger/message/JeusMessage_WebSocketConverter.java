/*
 * Holds the single converter log message, a WARNING for an unsupported character encoding, and
 * registers the class with ErrorMsgManager when it initializes.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_WebSocketConverter extends JeusMessage {

    final static public String moduleName = "WebSocketConverter";

    public static int _0001;
    public final static Level _0001_LEVEL = Level.WARNING;
    public final static String _0001_MSG = "The character encoding [{0}] is not supported.";


    static {
        ErrorMsgManager.init(JeusMessage_WebSocketConverter.class);
    }
}
