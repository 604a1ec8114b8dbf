/*
 * Sends WebSocket frames from the server side by writing queued byte buffers to the servlet output
 * stream without blocking, and reports each send's outcome to its SendHandler exactly once.
 * doWrite stores the handler and buffers and starts writing via onWritePossible, which writes
 * while the stream is ready. If the stream stops accepting output before the buffers are done, the
 * write is registered with the container's write-timeout tracker using an absolute expiry.
 * Completion, an IOException, a close or a timeout all end in clearHandler, which reports the
 * result either directly or through the container's async send executor.
 */
package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.WebConnection;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.util.HexaDump;
import jeus.websocket.WebSocketRemoteEndpointImplBase;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

/**
 * Server-side remote endpoint; the container supplies its timeout tracker, executor and blocking
 * timeout at construction.
 */
public class WebSocketRemoteEndpointImplServer extends WebSocketRemoteEndpointImplBase {
    private final WebConnection connection;
    private final ServletOutputStream servletOutputStream;

    private final WebSocketWriteTimeout webSocketWriteTimeout;
    private final ExecutorService asyncSendExecutor;
    private final long blockingSendTimeoutInMillis;

    /**
     * Volatile so the handler and buffers stored in doWrite are visible to whichever thread later
     * calls onWritePossible, onTimeout or doClose.
     */
    private volatile SendHandler handler;
    private volatile ByteBuffer[] buffers;
    /**
     * Absolute expiry in epoch milliseconds for an unfinished write; -1 until the first write is
     * registered for timeout.
     */
    private volatile long timeoutExpiry = -1;

    public WebSocketRemoteEndpointImplServer(WebConnection connection, ServletOutputStream servletOutputStream, WebSocketServerContainer serverContainer) {
        this.connection = connection;
        this.servletOutputStream = servletOutputStream;
        webSocketWriteTimeout = serverContainer.getTimeout();
        asyncSendExecutor = serverContainer.getAsyncSendExecutor();
        blockingSendTimeoutInMillis = serverContainer.getBlockingSendTimeoutInMillis();
    }

    @Override
    protected long getBlockingSendTimeout() {
        return blockingSendTimeoutInMillis;
    }

    @Override
    protected boolean isMasked() {
        // Server-to-client frames are unmasked, as the WebSocket protocol (RFC 6455) requires.
        return false;
    }

    @Override
    protected void doWrite(SendHandler handler, ByteBuffer... buffers) {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0020_LEVEL)) {
            for (ByteBuffer buffer : buffers) {
                // Dumps each buffer's backing array from its array offset up to its limit, only
                // when the level is enabled, because the dump is costly.
                logger.log(JeusMessage_WebSocketServer._0020_LEVEL, JeusMessage_WebSocketServer._0020, HexaDump.dump(buffer.array(), buffer.arrayOffset(), buffer.limit()));
            }
        }

        this.handler = handler;
        this.buffers = buffers;
        // Passes true so the handler's result goes through the async send executor rather than
        // running inside the caller's send call.
        onWritePossible(true);
    }


    /**
     * Writes the pending buffers for as long as the output stream is ready.
     *
     * @param useDispatch whether the send result is reported through the async send executor
     */
    public void onWritePossible(boolean useDispatch) {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0019_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0019_LEVEL, JeusMessage_WebSocketServer._0019, this.getClass().getSimpleName(), useDispatch);
        }

        // Reads the volatile field once so the whole pass works on a single buffer array.
        ByteBuffer[] buffers = this.buffers;
        if (buffers == null) {
            return;
        }

        // Keep looping until the servlet output stream indicates it can't
        // accept any more output
        boolean complete = true; // Assume complete until shown otherwise
        try {
            while (servletOutputStream.isReady()) {
                complete = true;
                // Writes at most one buffer per readiness check, so isReady is asked again before
                // each further write; the first buffer that still has remaining bytes is chosen.
                for (ByteBuffer buffer : buffers) {
                    if (buffer.hasRemaining()) {
                        // Not finished yet
                        complete = false;
                        // Writes the backing array from arrayOffset for limit bytes, then moves
                        // position to limit so the next pass treats this buffer as done.
                        servletOutputStream.write(buffer.array(),
                                buffer.arrayOffset(), buffer.limit());
                        buffer.position(buffer.limit());
                        break;
                    }
                }
                // Reached only when no buffer has anything remaining: flushes, stops the timeout
                // and reports success. The buffers field is not cleared, so a repeat call flushes
                // again but reports nothing because the handler is already null.
                if (complete) {
                    servletOutputStream.flush();
                    webSocketWriteTimeout.unregister(this);
                    clearHandler(null, useDispatch);
                    break;
                }
            }
        } catch (IOException ioe) {
            // On a write failure the pending handler gets the IOException and the endpoint is
            // closed.
            webSocketWriteTimeout.unregister(this);
            clearHandler(ioe, useDispatch);
            close();
        }

        // The write is still in progress, so register it for the write timeout
        if (!complete) {
            // Example: with a send timeout of 5000 ms at time T, the expiry becomes T + 5000 and
            // the tracker is told to watch this endpoint; a timeout of zero or less leaves the
            // write unwatched.
            long timeout = getSendTimeout();
            if (timeout > 0) {
                timeoutExpiry = timeout + System.currentTimeMillis();
                webSocketWriteTimeout.register(this);
            }
        }
    }

    @Override
    protected void doClose() {
        // A pending send is failed with EOFException before the connection goes away, so its
        // handler still hears an outcome.
        if (handler != null) {
            clearHandler(new EOFException(), true);
        }

        try {
            connection.close();
            if (logger.isLoggable(JeusMessage_WebSocketServer._0023_LEVEL))
                logger.log(JeusMessage_WebSocketServer._0023_LEVEL, JeusMessage_WebSocketServer._0023, webSocketSession.getLoggableId());
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_WebSocketServer._0004_LEVEL))
                logger.log(JeusMessage_WebSocketServer._0004_LEVEL, JeusMessage_WebSocketServer._0004, webSocketSession.getLoggableId(), e);
        }finally {
            // Unregisters in finally so the tracker stops watching even if closing the connection
            // threw.
            webSocketWriteTimeout.unregister(this);
        }
    }

    protected long getTimeoutExpiry() {
        return timeoutExpiry;
    }

    /**
     * Called when the registered expiry has passed: fails any pending send with
     * SocketTimeoutException, then closes the endpoint.
     */
    protected void onTimeout(boolean useDispatch) {
        if (handler != null) {
            clearHandler(new SocketTimeoutException(), useDispatch);
        }
        close();
    }


    private void clearHandler(Throwable t, boolean useDispatch) {
        // Takes and clears the handler before reporting, so a later completion, timeout or close
        // finds null and cannot report the same send twice.
        SendHandler sh = handler;
        handler = null;
        if (sh != null) {
            if (useDispatch) {
                OnResultRunnable r = new OnResultRunnable(sh, t);
                // With no executor, or one already shut down, as after the container's destroy,
                // the result runs on the current thread instead of being dropped.
                if (asyncSendExecutor == null || asyncSendExecutor.isShutdown()) {
                    // No usable executor, so report the result in the current thread
                    r.run();
                } else {
                    asyncSendExecutor.execute(r);
                }
            } else {
                if (t == null) {
                    sh.onResult(new SendResult());
                } else {
                    sh.onResult(new SendResult(t));
                }

            }
        }

        if (logger.isLoggable(JeusMessage_WebSocketServer._0022_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0022_LEVEL, JeusMessage_WebSocketServer._0022, sh);
        }
    }

    /**
     * Carries a handler and optional failure to the executor; a null throwable becomes a
     * successful SendResult.
     */
    private static class OnResultRunnable implements Runnable {

        private final SendHandler sh;
        private final Throwable t;

        private OnResultRunnable(SendHandler sh, Throwable t) {
            this.sh = sh;
            this.t = t;
        }

        @Override
        public void run() {
            if (t == null) {
                sh.onResult(new SendResult());
            } else {
                sh.onResult(new SendResult(t));
            }
        }
    }
}
