/*
 * Stand-in for the host application server's logger (the host is not served by any registry).
 * It formats catalogue messages by their code through JeusMessageBundles.
 */
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.message.JeusMessageBundles;

public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        super(name, null);
    }

    /**
     * Hands back the JeusLogger registered under the name, registering a new one first.
     */
    public static synchronized JeusLogger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        Logger logger = manager.getLogger(name);
        if (logger instanceof JeusLogger) {
            return (JeusLogger) logger;
        }
        JeusLogger jeusLogger = new JeusLogger(name);
        manager.addLogger(jeusLogger);
        return jeusLogger;
    }

    /**
     * Logs the catalogue message of the code; a Throwable as last argument is logged as thrown.
     */
    public void log(Level level, int code, Object... args) {
        if (!isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        log(level, JeusMessageBundles.getMessage(code, args), thrown);
    }
}
