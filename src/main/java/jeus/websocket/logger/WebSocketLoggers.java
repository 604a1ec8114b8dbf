/*
 * Holds the dotted logger names for the WebSocket areas, each built by adding a suffix to one base
 * name, and looks up a logger by name.
 */
package jeus.websocket.logger;

import jeus.util.logging.JeusLogger;

public class WebSocketLoggers {

    private static final String BASE = "jeus.websocket";

    public static final String DEFAULT = BASE;
    public static final String REMOTE_ENDPOINT = BASE + ".remote";
    public static final String FRAME = BASE + ".frame";
    public static final String SERVER = BASE + ".server";
    public static final String POJO = BASE + ".pojo";
    public static final String SESSION = BASE + ".session";
    public static final String DISTRIBUTED_SESSION = SESSION + ".distributed";

    /**
     * Casts the lookup result to JeusLogger, so this throws ClassCastException if the logger
     * returned is of another type.
     */
    public static JeusLogger getLogger(String name) {
        return (JeusLogger) JeusLogger.getLogger(name);
    }
}
