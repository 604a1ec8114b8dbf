/*
 * Stand-in for the host's message bundles: the texts that ErrorMsgManager registered, by code.
 */
package jeus.util.message;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JeusMessageBundles {

    private static final Map<Integer, String> MESSAGES = new ConcurrentHashMap<>();

    public static void register(int code, String text) {
        MESSAGES.put(code, text);
    }

    /**
     * The text of the code filled with the arguments; a lone quote in a text stays literal.
     */
    public static String getMessage(int code, Object... args) {
        String text = MESSAGES.get(code);
        if (text == null) {
            return "Unknown message code " + code;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
