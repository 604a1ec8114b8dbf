/*
 * Serializes outgoing writes on one session by pairing a state enum with a one-permit semaphore.
 * Each start method moves the state from OPEN to a writing state, normally after taking the permit
 * with a five-second wait, and complete(true) moves back to OPEN and hands the permit back. Later
 * fragments of a partial message from the thread that began it, and async sends that overlap one
 * already pending, reuse the permit already held instead of taking it again. A start that cannot
 * get the permit in time, or that the current state forbids, raises IllegalStateException naming
 * the state and session id.
 */
package jeus.websocket;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;

class EndpointStateMachine {

    /**
     * Starts at OPEN. It is volatile so that complete and getState read the latest state without
     * holding a lock.
     */
    private volatile State state = State.OPEN;
    private String sessionId;

    private static final long TIMEOUT = 5000; //ms

    /**
     * Number of async sends still pending, read and changed only under this object's monitor.
     */
    private int asyncCount = 0;

    private static class ThreadIdHolder {
        private long tid;
    }
    // thread that started the current partial write of this session
    private ThreadIdHolder tidHolder;
    /**
     * A single permit: whichever write holds it owns the session until a last complete releases
     * it.
     */
    private final Semaphore semaphore = new Semaphore(1);

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void streamStart() {
        transitionWithLock(State.STREAM_WRITING);
    }

    public void writerStart() {
        transitionWithLock(State.WRITER_WRITING);
    }

    public void binaryPartialStart() {
        long tid = Thread.currentThread().getId();
        // A later fragment from the thread that started the partial message already holds the
        // permit, so it skips the semaphore. Taking the permit again would block that thread for
        // the full timeout and then fail.
        if (tidHolder != null && tidHolder.tid == tid) {
            transition(State.PARTIAL_WRITING);
        } else {
            transitionWithLock(State.PARTIAL_WRITING);
        }
    }

    public void binaryFullStart() {
        transitionWithLock(State.FULL_WRITING);
    }

    public void textPartialStart() {
        long tid = Thread.currentThread().getId();
        if (tidHolder != null && tidHolder.tid == tid) {
            transition(State.PARTIAL_WRITING);
        } else {
            transitionWithLock(State.PARTIAL_WRITING);
        }
    }

    public void textFullStart() {
        transitionWithLock(State.FULL_WRITING);
    }

    public void batchStart() {
        transitionWithLock(State.BATCH_PROGRESSING);
    }

    public void asyncStart() {
        synchronized (this) {
            if (asyncCount == 0) {
                // Only the first of overlapping async sends takes the permit, and the rest just
                // raise the count. The monitor is held during that wait, so concurrent asyncStart
                // and async completion calls queue behind it.
                transitionWithLock(State.ASYNC_WRITING);
            }
            asyncCount++;
        }
    }

    /**
     * A call with last false leaves the state and permit as they are, so a partial write stays
     * owned until its final fragment. In OPEN the method returns at once, so no extra permit is
     * released.
     */
    public void complete(boolean last) {
        if (state == State.OPEN) {
            return;
        }
        State nextState = State.OPEN;
        if (last) {
            if (state == State.ASYNC_WRITING) {
                synchronized (this) {
                    // With two async sends pending, the first completion drops the count to one
                    // and returns. Only the second completion reaches the transition and the
                    // release.
                    asyncCount--;
                    if (asyncCount > 0) {
                        return;
                    }
                }
            } else if (state == State.PARTIAL_WRITING) {
                // Clearing the owner makes the next partial message, from any thread, go through
                // the semaphore again.
                tidHolder = null;
            }
            try {
                transition(nextState);
            } finally {
                // OPEN is the only writable state, so the permit is returned only if the move to
                // OPEN took place.
                if (state.isWritable()) {
                    semaphore.release();
                }
            }
        }
    }

    private void transition(State nextState) {
        // Asks the current state whether nextState may follow it; for example, FULL_WRITING to
        // PARTIAL_WRITING is refused.
        if (state.transition(nextState)) {
            // Only the step from OPEN into a partial write records the owning thread, and later
            // PARTIAL_WRITING to PARTIAL_WRITING steps keep that owner.
            if (state == State.OPEN && nextState == State.PARTIAL_WRITING) {
                if (tidHolder == null) {
                    tidHolder = new ThreadIdHolder();
                }
                tidHolder.tid = Thread.currentThread().getId();
            }
            state = nextState;
        } else {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0024, new Object[]{state.name, sessionId}));
        }
    }

    private void transitionWithLock(State nextState) {
        try {
            // A timeout or an interrupt is reported with the same message as an illegal transition.
            if(!semaphore.tryAcquire(TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0024, new Object[]{state.name, sessionId}));
            }
            transition(nextState);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an
            // IllegalStateException.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0024, new Object[]{state.name, sessionId}), e);
        }
    }

    State getState() {
        return state;
    }

    /**
     * Each state lists the states that may follow it. Every writing state may return to OPEN, and
     * only PARTIAL_WRITING and ASYNC_WRITING may also repeat themselves.
     */
    enum State {

        OPEN("OPEN") {
            @Override
            boolean isWritable() {
                return true;
            }

            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state == ASYNC_WRITING || state == FULL_WRITING || state == STREAM_WRITING || state == WRITER_WRITING || state == BATCH_PROGRESSING) {
                    return true;

                } else if (state == PARTIAL_WRITING) {
                    return true;
                }
                return false;
            }
        },
        STREAM_WRITING("STREAM_WRITING") {
            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state == OPEN) {
                    return true;
                }
                return false;
            }
        },
        WRITER_WRITING("WRITER_WRITING") {
            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state ==  OPEN) {
                    return true;
                }
                return false;
            }
        },
        PARTIAL_WRITING("PARTIAL_WRITING") {
            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state == OPEN || state == PARTIAL_WRITING) {
                    return true;
                }
                return false;
            }
        },
        FULL_WRITING("FULL_WRITING") {
            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state == OPEN) {
                    return true;
                }
                return false;
            }
        },
        BATCH_PROGRESSING("BATCH_PROGRESSING") {
            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state == OPEN) {
                    return true;
                }
                return false;
            }
        },
        ASYNC_WRITING("ASYNC_WRITING") {
            @Override
            boolean transition(State state) throws IllegalStateException {
                if (state == OPEN || state == ASYNC_WRITING) {
                    return true;
                }
                return false;
            }
        };

        /**
         * Text used for this state in the illegal-state message.
         */
        private final String name;

        abstract boolean transition(State state);

        boolean isWritable() {
            return false;
        }

        private State(String name) {
            this.name = name;
        }
    }

}
