/*
 * Stand-in for the host's management view of a web application's WebSocket server container.
 */
package jeus.servlet.websocket;

import java.util.Collection;

import javax.websocket.server.ServerEndpointConfig;

import jeus.util.pool.ThreadPoolInfo;

public interface ServerContainerManagementView {

    Collection<ServerEndpointConfig> getServerEndpointConfigs();

    ThreadPoolInfo getSnapshotOfAsyncSendWorkerThreads(boolean getStackTrace);

    boolean isDistributedSessionEnabled();

    boolean isUseWriteThroughPolicyForDistributedSession();
}
