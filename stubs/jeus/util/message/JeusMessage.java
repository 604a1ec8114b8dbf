/*
 * Stand-in for the host's base class of message catalogues.
 */
package jeus.util.message;

public abstract class JeusMessage {
}
