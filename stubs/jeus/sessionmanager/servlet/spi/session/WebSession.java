/*
 * Stand-in for the host's session object of a live HTTP session.
 */
package jeus.sessionmanager.servlet.spi.session;

public class WebSession {
}
