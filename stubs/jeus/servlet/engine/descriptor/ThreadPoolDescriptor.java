/*
 * Stand-in for the host's thread pool settings, with plain defaults: a small pool and an unbounded
 * queue.
 */
package jeus.servlet.engine.descriptor;

public class ThreadPoolDescriptor {

    public int getMinThreadNum() {
        return 4;
    }

    public int getMaxThreadNum() {
        return 4;
    }

    public long getMaxIdleTime() {
        return 60000;
    }

    public int getMaxQueue() {
        return 0;
    }
}
