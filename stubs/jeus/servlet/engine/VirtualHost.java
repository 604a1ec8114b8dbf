/*
 * Stand-in for the host's virtual host: the Tomcat host the web application runs in.
 */
package jeus.servlet.engine;

public class VirtualHost {

    private final String name;

    public VirtualHost(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
