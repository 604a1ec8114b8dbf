/*
 * Three kinds of message-handler result: binary, text and pong.
 */
package jeus.websocket;

public enum MessageHandlerResultType {
    BINARY, TEXT, PONG
}
