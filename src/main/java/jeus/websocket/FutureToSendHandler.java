/*
 * Turns the callback-style SendHandler result of a send into a Future that blocks until that
 * result arrives, optionally forwarding the result to a caller's SendHandler too. onResult stores
 * the result and then opens a one-shot latch. The get methods wait on that latch and turn a failed
 * result into ExecutionException. While waiting, the future is registered with its session and is
 * unregistered afterwards in a finally block. Cancellation is not supported.
 */
package jeus.websocket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;

class FutureToSendHandler implements Future<Void>, SendHandler {

    private final CountDownLatch latch = new CountDownLatch(1);
    private final SendHandler handler;
    private final WebSocketSession webSocketSession;
    /**
     * Volatile and written before the latch opens, so a waiter released by the latch always sees
     * it set.
     */
    private volatile SendResult result;

    public FutureToSendHandler(WebSocketSession webSocketSession) {
        this(webSocketSession, null);
    }

    public FutureToSendHandler(WebSocketSession webSocketSession, SendHandler handler) {
        this.webSocketSession = webSocketSession;
        this.handler = handler;
    }

    @Override
    public void onResult(SendResult result) {
        if (WebSocketRemoteEndpointImplBase.logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0022_LEVEL)) {
            WebSocketRemoteEndpointImplBase.logger.log(JeusMessage_WebSocketRemoteEndpoint._0022_LEVEL,
                    JeusMessage_WebSocketRemoteEndpoint._0022, getClass().getName(), (result.isOK() ? result.isOK() : result.getException()));
        }
        this.result = result;
        // The wrapped handler runs before the latch opens, so get returns only after that handler
        // has finished.
        if (handler != null) {
            handler.onResult(result);
        }
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The send cannot be withdrawn, so cancel always reports false and isCancelled stays
        // false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {

        try {
            // Registration spans only the wait, and the finally block unregisters even when the
            // wait is interrupted.
            webSocketSession.registerFuture(this);
            latch.await();
        } finally {
            webSocketSession.unregisterFuture(this);
        }

        SendResult result = this.result;
        if (result.getException() != null) {
            throw new ExecutionException(result.getException());
        }
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        boolean retval;
        try {
            webSocketSession.registerFuture(this);
            retval = latch.await(timeout, unit);
        } finally {
            webSocketSession.unregisterFuture(this);
        }
        // A timeout leaves the send running, and a later get can still collect its result.
        if (!retval) {
            throw new TimeoutException();
        }
        SendResult result = this.result;
        if (result.getException() != null) {
            throw new ExecutionException(result.getException());
        }
        return null;
    }

}
