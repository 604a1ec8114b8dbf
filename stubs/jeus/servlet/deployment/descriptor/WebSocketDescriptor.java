/*
 * Stand-in for the host's WebSocket settings of a web application, with plain defaults.
 */
package jeus.servlet.deployment.descriptor;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;

/**
 * Every getter returns a fixed constant in this stub, so no deployed application's settings change
 * buffer sizes, timeouts or flags.
 */
public class WebSocketDescriptor {

    private final ThreadPoolDescriptor webSocketExecutorDescriptor = new ThreadPoolDescriptor();

    public int getMaxIncomdingBinaryMessageBufferSize() {
        return 8192;
    }

    public int getMaxIncomdingTextMessageBufferSize() {
        return 8192;
    }

    public long getBlockingSendTimeoutInMillis() {
        return 20000;
    }

    /** No timeout. */
    public long getAsyncSendTimeoutInMillis() {
        return -1;
    }

    /** No idle timeout. */
    public long getMaxSessionIdleTimeoutInMillis() {
        return 0;
    }

    public long getMonitoringPeriodInMillis() {
        return 1000;
    }

    public boolean isDistributedUserPropertiesEnabled() {
        return false;
    }

    public boolean isUseWriteThroughPolicy() {
        return false;
    }

    public ThreadPoolDescriptor getWebSocketExecutorDescriptor() {
        return webSocketExecutorDescriptor;
    }
}
