/*
 * Single-method contract for work that runs when backgroundProcess is called.
 */
package jeus.websocket;

public interface BackgroundProcess {
   void backgroundProcess();
}
