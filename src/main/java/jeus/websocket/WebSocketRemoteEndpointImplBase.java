package jeus.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.DeploymentException;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import jeus.util.HexaDump;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;
import jeus.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;

/**
 * The sending side of a session: frames every outgoing message and hands the frames to doWrite one
 * at a time. Backs the session's basic and async remote endpoints.
 * <p>
 * Frames submitted while a doWrite is in flight wait in a FIFO queue; the write's callback starts
 * the next one. User messages are serialised by an EndpointStateMachine, control frames are not, so
 * ping, pong and close can go out between the fragments of a message. While batching is allowed,
 * message frames are held until flushBatch.
 */
public abstract class WebSocketRemoteEndpointImplBase {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.REMOTE_ENDPOINT);

    /** Masking keys must not be predictable (RFC 6455 10.3). */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Size of the buffer behind getSendStream and getSendWriter; each full buffer is one fragment. */
    private static final int STREAM_BUFFER_SIZE = 8192;

    /**
     * The session whose onOpen or message handling the current thread runs. The server's container
     * continues a write that cannot go out at once only after its callback has returned, so a
     * blocking send made in a callback of its own session, on either side, queues its frames
     * without waiting; a failed write then closes the session.
     */
    static final ThreadLocal<WebSocketSession> CALLBACK_SESSION = new ThreadLocal<WebSocketSession>();

    /** Set by the session's constructor. */
    protected WebSocketSession webSocketSession;

    private final EndpointStateMachine stateMachine = new EndpointStateMachine();
    private final List<EncoderEntry> encoders = new ArrayList<EncoderEntry>();
    private final RemoteEndpoint.Basic basicRemote = new BasicRemote();
    private final RemoteEndpoint.Async asyncRemote = new AsyncRemote();

    private final Object writeLock = new Object();
    // The fields below are guarded by writeLock.
    private final ArrayDeque<PendingWrite> queue = new ArrayDeque<PendingWrite>();
    private final List<ByteBuffer> batch = new ArrayList<ByteBuffer>();
    private boolean writing;
    private boolean closed;

    private volatile boolean batchingAllowed;
    private volatile long sendTimeout = -1;

    // Partial-message state; only the thread holding the state machine's permit touches it.
    private int partialOpcode = -1;
    private String textRemainder = "";

    /** How long a blocking send waits for its write, in milliseconds; zero or less waits without limit. */
    protected abstract long getBlockingSendTimeout();

    /** Whether outgoing frames are masked (the client's). */
    protected abstract boolean isMasked();

    /**
     * Writes the buffers (heap buffers at position 0) and then reports to the handler. Only one call
     * is in progress at a time.
     */
    protected abstract void doWrite(SendHandler handler, ByteBuffer... buffers);

    /** Closes the connection. */
    protected abstract void doClose();

    /** The async send timeout in milliseconds; zero or less means none. */
    public long getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(long timeout) {
        this.sendTimeout = timeout;
    }

    /**
     * Closes the connection once: pending sends fail, the encoders are destroyed, doClose runs, and a
     * session still open ends with CLOSED_ABNORMALLY through its onClose.
     */
    public void close() {
        List<PendingWrite> failed;
        synchronized (writeLock) {
            // Set under the lock, so no frame can be queued after the queue is drained.
            if (closed) {
                return;
            }
            closed = true;
            failed = new ArrayList<PendingWrite>(queue);
            queue.clear();
            batch.clear();
        }
        for (PendingWrite pending : failed) {
            pending.handler.onResult(new SendResult(new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0025))));
        }
        for (EncoderEntry entry : encoders) {
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0023_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0023_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0023,
                        getClass().getSimpleName(), webSocketSession.getId(), entry.encoder.getClass().getName(),
                        webSocketSession.getLocal().getClass().getName());
            }
            try {
                entry.encoder.destroy();
            } catch (RuntimeException e) {
                // A failing user encoder must not keep the connection open.
                webSocketSession.getLocal().onError(webSocketSession, e);
            }
        }
        doClose();
        if (webSocketSession.isOpen()) {
            webSocketSession.onClose(new CloseReason(CloseCodes.CLOSED_ABNORMALLY, null));
        }
    }

    /** Creates and initialises the config's encoders for sendObject (_0008 on failure). */
    void setEncoders(EndpointConfig endpointConfig) throws DeploymentException {
        // The session generates its id before it calls this.
        stateMachine.setSessionId(webSocketSession.getId());
        for (Class<? extends Encoder> clazz : endpointConfig.getEncoders()) {
            Encoder encoder;
            try {
                encoder = clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0008_LEVEL)) {
                    logger.log(JeusMessage_WebSocketRemoteEndpoint._0008_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0008, clazz.getName(), e);
                }
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0008, clazz.getName()), e);
            }
            encoder.init(endpointConfig);
            Class<?> iface = encoder instanceof Encoder.Text ? Encoder.Text.class
                    : encoder instanceof Encoder.TextStream ? Encoder.TextStream.class
                    : encoder instanceof Encoder.Binary ? Encoder.Binary.class : Encoder.BinaryStream.class;
            Class<?> type = Util.getTypeArgument(clazz, iface);
            encoders.add(new EncoderEntry(type == null ? Object.class : type, encoder));
        }
    }

    /**
     * Sends a close frame with the reason's code and phrase, even while the session is closing, and
     * waits for it to be written (outside the session's own callbacks).
     */
    void sendCloseMessage(CloseReason closeReason) throws IOException {
        FutureToSendHandler future = new FutureToSendHandler(webSocketSession);
        sendCloseMessage(closeReason, future);
        waitFor(future);
    }

    /**
     * Queues a close frame with the reason's code and phrase, even while the session is closing,
     * and reports to the handler once it is written.
     */
    void sendCloseMessage(CloseReason closeReason, SendHandler handler) {
        ByteBuffer payload = ByteBuffer.allocate(Constants.MAX_CONTROL_PAYLOAD);
        payload.putShort((short) closeReason.getCloseCode().getCode());
        // The encoder stops before a character that no longer fits, so a long phrase is cut at a
        // character boundary within the 123 bytes left.
        Constants.UTF_8.newEncoder().encode(CharBuffer.wrap(closeReason.getReasonPhrase()), payload, true);
        payload.flip();
        List<ByteBuffer> buffers;
        synchronized (writeLock) {
            // Batched messages belong before the close frame; nothing may follow it.
            buffers = new ArrayList<ByteBuffer>(batch);
            batch.clear();
        }
        buffers.add(frame(Constants.OPCODE_CLOSE, true, payload));
        submit(buffers.toArray(new ByteBuffer[buffers.size()]), handler, true);
    }

    RemoteEndpoint.Basic getBasicRemote() {
        return basicRemote;
    }

    RemoteEndpoint.Async getAsyncRemote() {
        return asyncRemote;
    }

    // ---- framing and the write queue

    /** One RFC 6455 frame (5.2) in a single heap buffer at position 0; the payload is left untouched. */
    private ByteBuffer frame(byte opcode, boolean fin, ByteBuffer payload) {
        int len = payload.remaining();
        boolean masked = isMasked();
        int headerLen = 2 + (len > 0xFFFF ? 8 : len > 125 ? 2 : 0) + (masked ? 4 : 0);
        byte[] frame = new byte[headerLen + len];
        frame[0] = (byte) (fin ? 0x80 | opcode : opcode);
        if (len > 0xFFFF) {
            frame[1] = 127;
            for (int i = 0; i < 8; i++) {
                frame[2 + i] = (byte) ((long) len >>> (56 - 8 * i));
            }
        } else if (len > 125) {
            frame[1] = 126;
            frame[2] = (byte) (len >>> 8);
            frame[3] = (byte) len;
        } else {
            frame[1] = (byte) len;
        }
        byte[] key = null;
        if (masked) {
            // A fresh key per frame.
            key = new byte[4];
            RANDOM.nextBytes(key);
            frame[1] |= 0x80;
            System.arraycopy(key, 0, frame, headerLen - 4, 4);
        }
        payload.duplicate().get(frame, headerLen, len);
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0014_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0014_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0014,
                    HexaDump.dump(frame, 0, headerLen), HexaDump.dump(frame, headerLen, len));
        }
        if (masked) {
            for (int i = 0; i < len; i++) {
                frame[headerLen + i] ^= key[i & 3];
            }
        }
        return ByteBuffer.wrap(frame);
    }

    /**
     * Writes the buffers now, queues them behind the write in flight, or holds them in the batch
     * (message frames while batching is allowed), then reports to the handler when they are written.
     */
    private void submit(ByteBuffer[] buffers, SendHandler handler, boolean control) {
        PendingWrite pending = new PendingWrite(buffers, handler);
        boolean refused = false;
        boolean batched = false;
        boolean start = false;
        synchronized (writeLock) {
            if (closed) {
                refused = true;
            } else if (!control && batchingAllowed) {
                Collections.addAll(batch, buffers);
                batched = true;
            } else if (writing) {
                queue.add(pending);
            } else {
                writing = true;
                start = true;
            }
        }
        if (refused) {
            handler.onResult(new SendResult(new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0025))));
        } else if (batched) {
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0021_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0021_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0021);
            }
            // A batched message counts as sent; flushBatch reports a failure of the batch.
            handler.onResult(new SendResult());
        } else if (start) {
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0018_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0018_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0018);
            }
            write(pending);
        } else if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0017_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0017, Arrays.toString(buffers));
        }
    }

    private void write(final PendingWrite pending) {
        doWrite(new SendHandler() {
            @Override
            public void onResult(SendResult result) {
                if (result.isOK()) {
                    webSocketSession.updateLastActive();
                    PendingWrite next;
                    synchronized (writeLock) {
                        next = queue.poll();
                        if (next == null) {
                            writing = false;
                        }
                    }
                    if (next != null) {
                        write(next);
                    }
                } else {
                    // A frame may have been cut off midway, so the connection cannot carry
                    // anything else; close fails the queued frames.
                    close();
                }
                pending.handler.onResult(result);
            }
        }, pending.buffers);
    }

    /** Frames the payload, queues it and waits for it to be written. */
    private void sendBlocking(byte opcode, boolean fin, ByteBuffer payload) throws IOException {
        FutureToSendHandler future = new FutureToSendHandler(webSocketSession);
        submit(new ByteBuffer[]{frame(opcode, fin, payload)}, future, (opcode & 0x08) != 0);
        waitFor(future);
    }

    private void waitFor(FutureToSendHandler future) throws IOException {
        if (CALLBACK_SESSION.get() == webSocketSession) {
            return;
        }
        long timeout = getBlockingSendTimeout();
        try {
            if (timeout > 0) {
                future.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                future.get();
            }
        } catch (TimeoutException e) {
            // The frame may be half written, so the connection is given up.
            close();
            throw new SocketTimeoutException(message(JeusMessage_WebSocketRemoteEndpoint._0026));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0026), e);
        } catch (ExecutionException e) {
            throw new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0026), e.getCause());
        }
    }

    /** Writes the batched frames, if any, and waits for them. */
    private void writeBatch() throws IOException {
        ByteBuffer[] buffers;
        synchronized (writeLock) {
            if (batch.isEmpty()) {
                return;
            }
            buffers = batch.toArray(new ByteBuffer[batch.size()]);
            batch.clear();
        }
        FutureToSendHandler future = new FutureToSendHandler(webSocketSession);
        // Sent as control, so the batch is not batched again.
        submit(buffers, future, true);
        waitFor(future);
    }

    // ---- sending messages

    private void checkOpen() throws IOException {
        if (!webSocketSession.isOpen()) {
            throw new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0003));
        }
    }

    private static void checkNotNull(Object data) {
        if (data == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0027));
        }
    }

    /** A message text or text fragment with the session id filled in. */
    private String message(int code) {
        return JeusMessageBundles.getMessage(code, webSocketSession.getId());
    }

    private void sendWhole(byte opcode, ByteBuffer payload) throws IOException {
        checkOpen();
        if (opcode == Constants.OPCODE_TEXT) {
            stateMachine.textFullStart();
        } else {
            stateMachine.binaryFullStart();
        }
        try {
            sendBlocking(opcode, true, payload);
        } finally {
            stateMachine.complete(true);
        }
    }

    private void sendPartial(byte opcode, Object fragment, boolean last) throws IOException {
        checkOpen();
        if (opcode == Constants.OPCODE_TEXT) {
            stateMachine.textPartialStart();
        } else {
            stateMachine.binaryPartialStart();
        }
        if (partialOpcode != -1 && partialOpcode != opcode) {
            // The message in progress keeps its state and permit.
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0004));
        }
        boolean done = false;
        try {
            ByteBuffer payload = opcode == Constants.OPCODE_TEXT ? encodeFragment((String) fragment, last) : (ByteBuffer) fragment;
            sendBlocking(partialOpcode == -1 ? opcode : Constants.OPCODE_CONTINUATION, last, payload);
            partialOpcode = last ? -1 : opcode;
            done = true;
        } finally {
            if (!done) {
                // A failed fragment ends the message and frees the permit.
                partialOpcode = -1;
                textRemainder = "";
            }
            stateMachine.complete(last || !done);
        }
    }

    /** UTF-8 of a text fragment. A high surrogate ending a non-final fragment waits for its pair. */
    private ByteBuffer encodeFragment(String text, boolean last) {
        String s = textRemainder + text;
        textRemainder = "";
        if (!last && !s.isEmpty() && Character.isHighSurrogate(s.charAt(s.length() - 1))) {
            textRemainder = s.substring(s.length() - 1);
            s = s.substring(0, s.length() - 1);
        }
        return ByteBuffer.wrap(s.getBytes(Constants.UTF_8));
    }

    private void sendAsync(byte opcode, ByteBuffer payload, final SendHandler handler) {
        if (!webSocketSession.isOpen()) {
            handler.onResult(new SendResult(new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0003))));
            return;
        }
        stateMachine.asyncStart();
        submit(new ByteBuffer[]{frame(opcode, true, payload)}, new SendHandler() {
            @Override
            public void onResult(SendResult result) {
                // Released first, so a handler that sends the next message finds the state OPEN.
                stateMachine.complete(true);
                handler.onResult(result);
            }
        }, false);
    }

    private void sendControl(byte opcode, ByteBuffer payload) throws IOException {
        checkNotNull(payload);
        if (payload.remaining() > Constants.MAX_CONTROL_PAYLOAD) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0007, payload.remaining()));
        }
        checkOpen();
        sendBlocking(opcode, true, payload);
    }

    private void flushBatch() throws IOException {
        stateMachine.batchStart();
        try {
            writeBatch();
        } finally {
            stateMachine.complete(true);
        }
    }

    private void setBatchingAllowed(boolean allowed) throws IOException {
        if (allowed) {
            batchingAllowed = true;
            return;
        }
        // Switched off while holding the permit, so no message can slip in before the batch.
        stateMachine.batchStart();
        try {
            batchingAllowed = false;
            writeBatch();
        } finally {
            stateMachine.complete(true);
        }
    }

    /** The payload of sendObject: a String for a text message or a ByteBuffer for a binary one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object encode(Object data) throws IOException, EncodeException {
        if (data instanceof String || data instanceof Boolean || data instanceof Character || data instanceof Byte
                || data instanceof Short || data instanceof Integer || data instanceof Long || data instanceof Float
                || data instanceof Double) {
            return data.toString();
        }
        if (data instanceof ByteBuffer) {
            return data;
        }
        if (data instanceof byte[]) {
            return ByteBuffer.wrap((byte[]) data);
        }
        for (EncoderEntry entry : encoders) {
            if (!entry.type.isInstance(data)) {
                continue;
            }
            Encoder encoder = entry.encoder;
            if (encoder instanceof Encoder.Text) {
                return ((Encoder.Text) encoder).encode(data);
            } else if (encoder instanceof Encoder.TextStream) {
                StringWriter writer = new StringWriter();
                ((Encoder.TextStream) encoder).encode(data, writer);
                return writer.toString();
            } else if (encoder instanceof Encoder.Binary) {
                return ((Encoder.Binary) encoder).encode(data);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((Encoder.BinaryStream) encoder).encode(data, out);
                return ByteBuffer.wrap(out.toByteArray());
            }
        }
        throw new EncodeException(data, JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0007, data.getClass().getName()));
    }

    private static final class PendingWrite {
        private final ByteBuffer[] buffers;
        private final SendHandler handler;

        private PendingWrite(ByteBuffer[] buffers, SendHandler handler) {
            this.buffers = buffers;
            this.handler = handler;
        }
    }

    private static final class EncoderEntry {
        private final Class<?> type;
        private final Encoder encoder;

        private EncoderEntry(Class<?> type, Encoder encoder) {
            this.type = type;
            this.encoder = encoder;
        }
    }

    // ---- the javax.websocket views

    /** What the basic and async remote endpoints share. */
    private abstract class RemoteEndpointBase implements RemoteEndpoint {

        @Override
        public void setBatchingAllowed(boolean allowed) throws IOException {
            WebSocketRemoteEndpointImplBase.this.setBatchingAllowed(allowed);
        }

        @Override
        public boolean getBatchingAllowed() {
            return batchingAllowed;
        }

        @Override
        public void flushBatch() throws IOException {
            WebSocketRemoteEndpointImplBase.this.flushBatch();
        }

        @Override
        public void sendPing(ByteBuffer applicationData) throws IOException {
            sendControl(Constants.OPCODE_PING, applicationData);
        }

        @Override
        public void sendPong(ByteBuffer applicationData) throws IOException {
            sendControl(Constants.OPCODE_PONG, applicationData);
        }
    }

    private class BasicRemote extends RemoteEndpointBase implements RemoteEndpoint.Basic {

        @Override
        public void sendText(String text) throws IOException {
            checkNotNull(text);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0010_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0010_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0010, text);
            }
            sendWhole(Constants.OPCODE_TEXT, ByteBuffer.wrap(text.getBytes(Constants.UTF_8)));
        }

        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            checkNotNull(data);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0012_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0012_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0012, data.position(), data.limit());
            }
            sendWhole(Constants.OPCODE_BINARY, data);
        }

        @Override
        public void sendText(String partialMessage, boolean isLast) throws IOException {
            checkNotNull(partialMessage);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0010_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0010_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0010, partialMessage);
            }
            sendPartial(Constants.OPCODE_TEXT, partialMessage, isLast);
        }

        @Override
        public void sendBinary(ByteBuffer partialByte, boolean isLast) throws IOException {
            checkNotNull(partialByte);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0015_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0015_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0015, partialByte.position(), partialByte.limit());
            }
            sendPartial(Constants.OPCODE_BINARY, partialByte, isLast);
        }

        @Override
        public OutputStream getSendStream() throws IOException {
            checkOpen();
            stateMachine.streamStart();
            return new MessageOutputStream();
        }

        @Override
        public Writer getSendWriter() throws IOException {
            checkOpen();
            stateMachine.writerStart();
            return new MessageWriter();
        }

        @Override
        public void sendObject(Object data) throws IOException, EncodeException {
            checkNotNull(data);
            Object payload = encode(data);
            if (payload instanceof String) {
                sendText((String) payload);
            } else {
                sendBinary((ByteBuffer) payload);
            }
        }
    }

    private class AsyncRemote extends RemoteEndpointBase implements RemoteEndpoint.Async {

        @Override
        public long getSendTimeout() {
            return WebSocketRemoteEndpointImplBase.this.getSendTimeout();
        }

        @Override
        public void setSendTimeout(long timeoutmillis) {
            WebSocketRemoteEndpointImplBase.this.setSendTimeout(timeoutmillis);
        }

        @Override
        public void sendText(String text, SendHandler handler) {
            checkNotNull(text);
            checkHandler(handler);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0011_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0011_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0011, text, handler);
            }
            sendAsync(Constants.OPCODE_TEXT, ByteBuffer.wrap(text.getBytes(Constants.UTF_8)), handler);
        }

        @Override
        public Future<Void> sendText(String text) {
            FutureToSendHandler future = new FutureToSendHandler(webSocketSession);
            sendText(text, future);
            return future;
        }

        @Override
        public void sendBinary(ByteBuffer data, SendHandler handler) {
            checkNotNull(data);
            checkHandler(handler);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0013_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0013_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0013, data.position(), data.limit(), handler);
            }
            sendAsync(Constants.OPCODE_BINARY, data, handler);
        }

        @Override
        public Future<Void> sendBinary(ByteBuffer data) {
            FutureToSendHandler future = new FutureToSendHandler(webSocketSession);
            sendBinary(data, future);
            return future;
        }

        @Override
        public void sendObject(Object data, SendHandler handler) {
            checkNotNull(data);
            checkHandler(handler);
            Object payload;
            try {
                payload = encode(data);
            } catch (EncodeException | IOException e) {
                handler.onResult(new SendResult(e));
                return;
            }
            if (payload instanceof String) {
                sendText((String) payload, handler);
            } else {
                sendBinary((ByteBuffer) payload, handler);
            }
        }

        @Override
        public Future<Void> sendObject(Object data) {
            FutureToSendHandler future = new FutureToSendHandler(webSocketSession);
            sendObject(data, future);
            return future;
        }

        private void checkHandler(SendHandler handler) {
            if (handler == null) {
                throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0028));
            }
        }
    }

    /** A binary message as fragments: one each time the buffer fills, the final one on close. */
    private class MessageOutputStream extends OutputStream {
        private final ByteBuffer buffer = ByteBuffer.allocate(STREAM_BUFFER_SIZE);
        private boolean first = true;
        private boolean finished;

        @Override
        public void write(int b) throws IOException {
            checkStreamOpen();
            if (!buffer.hasRemaining()) {
                sendFragment(false);
            }
            buffer.put((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            checkStreamOpen();
            while (len > 0) {
                if (!buffer.hasRemaining()) {
                    sendFragment(false);
                }
                int n = Math.min(len, buffer.remaining());
                buffer.put(b, off, n);
                off += n;
                len -= n;
            }
        }

        @Override
        public void flush() throws IOException {
            // The message is complete only on close, so flush sends nothing ahead of a full buffer.
            checkStreamOpen();
        }

        @Override
        public void close() throws IOException {
            if (finished) {
                return;
            }
            finished = true;
            try {
                sendFragment(true);
            } finally {
                stateMachine.complete(true);
            }
        }

        private void checkStreamOpen() throws IOException {
            if (finished) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0005));
            }
        }

        private void sendFragment(boolean last) throws IOException {
            if (!webSocketSession.isOpen()) {
                throw new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0025));
            }
            buffer.flip();
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0016_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0016,
                        buffer.position(), buffer.limit(), HexaDump.dump(buffer.array(), 0, buffer.limit()));
            }
            sendBlocking(first ? Constants.OPCODE_BINARY : Constants.OPCODE_CONTINUATION, last, buffer);
            first = false;
            buffer.clear();
        }
    }

    /** A text message as fragments: one each time the buffer fills, the final one on close. */
    private class MessageWriter extends Writer {
        private final char[] buffer = new char[STREAM_BUFFER_SIZE];
        private int count;
        private boolean first = true;
        private boolean finished;

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            checkWriterOpen();
            while (len > 0) {
                if (count == buffer.length) {
                    sendFragment(false);
                }
                int n = Math.min(len, buffer.length - count);
                System.arraycopy(cbuf, off, buffer, count, n);
                count += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public void flush() throws IOException {
            // The message is complete only on close, so flush sends nothing ahead of a full buffer.
            checkWriterOpen();
        }

        @Override
        public void close() throws IOException {
            if (finished) {
                return;
            }
            finished = true;
            try {
                sendFragment(true);
            } finally {
                textRemainder = "";
                stateMachine.complete(true);
            }
        }

        private void checkWriterOpen() throws IOException {
            if (finished) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0006));
            }
        }

        private void sendFragment(boolean last) throws IOException {
            if (!webSocketSession.isOpen()) {
                throw new IOException(message(JeusMessage_WebSocketRemoteEndpoint._0025));
            }
            ByteBuffer payload = encodeFragment(new String(buffer, 0, count), last);
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0016_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0016_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0016,
                        payload.position(), payload.limit(), HexaDump.dump(payload.array(), 0, payload.limit()));
            }
            sendBlocking(first ? Constants.OPCODE_TEXT : Constants.OPCODE_CONTINUATION, last, payload);
            first = false;
            count = 0;
        }
    }
}
