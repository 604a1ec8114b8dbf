/*
 * Stand-in for the host's bootstrap properties: the JVM's system properties.
 */
package jeus.util.properties;

public class JeusBootstrapPropertyValues {

    public static String getSystemProperty(String key) {
        return System.getProperty(key);
    }
}
