package jeus.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Arrays;
import java.util.logging.Level;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCode;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

import jeus.util.HexaDump;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;

/**
 * Reads RFC 6455 frames from inputBuffer, between the read position and writePos, and delivers
 * their messages to the session's handlers.
 * <p>
 * A frame is read in two steps: its header, once all of it has arrived, then its payload, consumed
 * as far as it has arrived. Data payloads go into the message buffers (bounded by the session's
 * buffer sizes); control payloads (at most 125 bytes) are handled once complete. Each call ends by
 * moving the unread bytes to the start of inputBuffer, so the next read always has room.
 */
public abstract class WebSocketFrameBase {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.FRAME);

    protected final WebSocketSession webSocketSession;
    protected final byte[] inputBuffer;
    /** Where the next read puts its bytes. */
    protected int writePos = 0;
    /** The first byte not yet processed. */
    private int readPos = 0;

    // The current frame
    private boolean readingHeader = true;
    private boolean fin;
    private byte opCode;
    private boolean masked;
    private final byte[] mask = new byte[4];
    private long payloadLength;
    private long payloadRead;

    // The current data message
    private boolean continuationExpected = false;
    private boolean closeReceived = false;
    private boolean textMessage;
    /** The handler of the current message; null when the message is dropped. */
    private MessageHandler messageHandler;
    private boolean partial;
    private ByteBuffer messageBufferBinary;
    private CharBuffer messageBufferText;
    /** Unmasked text bytes not yet decoded: a character may be split across frames or reads. */
    private final ByteBuffer textBytes = ByteBuffer.allocate(8192);
    // A new decoder reports malformed input (REPORT is the default action), as RFC 6455 8.1 asks.
    private final CharsetDecoder utf8Decoder = Constants.UTF_8.newDecoder();

    public WebSocketFrameBase(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
        this.inputBuffer = new byte[8192];
    }

    public int getReadPos() {
        return readPos;
    }

    /** Whether frames are still read: until the connection is closed. */
    protected boolean isOpen() {
        // While CLOSING, the peer's close reply must still be read.
        return !webSocketSession.isClosed();
    }

    /**
     * Processes the frames between the read position and writePos, keeps an incomplete header or
     * payload for the next call and leaves room in inputBuffer for the next read.
     *
     * @throws WebSocketIOException on a protocol violation, carrying the close reason
     */
    protected void processInputBuffer() throws IOException {
        webSocketSession.updateLastActive();
        WebSocketRemoteEndpointImplBase.CALLBACK_SESSION.set(webSocketSession);
        try {
            while (true) {
                if (readingHeader) {
                    if (!processHeader()) {
                        break;
                    }
                    readingHeader = false;
                }
                if (!processData()) {
                    break;
                }
                readingHeader = true;
            }
        } finally {
            WebSocketRemoteEndpointImplBase.CALLBACK_SESSION.remove();
        }
        // Keep what is left (part of a header or of a control payload) at the start of the buffer.
        int remaining = writePos - readPos;
        System.arraycopy(inputBuffer, readPos, inputBuffer, 0, remaining);
        readPos = 0;
        writePos = remaining;
    }

    /** Whether incoming frames must be masked (true on the server). */
    protected abstract boolean isMasked();

    /**
     * Reads the frame header once all of it is present.
     *
     * @return false if more bytes are needed
     */
    private boolean processHeader() throws IOException {
        int available = writePos - readPos;
        if (available == 0) {
            return false;
        }
        if (closeReceived) {
            throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0014);
        }
        if (available < 2) {
            return false;
        }
        int b = inputBuffer[readPos];
        int b2 = inputBuffer[readPos + 1];
        int lengthField = b2 & 0x7F;
        masked = (b2 & 0x80) != 0;
        int headerLength = 2 + (lengthField == 126 ? 2 : lengthField == 127 ? 8 : 0) + (masked ? 4 : 0);
        if (available < headerLength) {
            return false;
        }

        fin = (b & 0x80) != 0;
        int rsv = (b & 0x70) >>> 4;
        opCode = (byte) (b & 0x0F);
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0017_LEVEL, JeusMessage_WebSocketFrame._0017,
                    webSocketSession.getLoggableId(), Integer.valueOf(b & 0xFF), Boolean.valueOf(fin),
                    Integer.valueOf(opCode));
        }
        // No extension is negotiated, so no reserved bit may be set.
        if (rsv != 0) {
            throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0001, Integer.valueOf(rsv));
        }
        if (isControl()) {
            if (opCode != Constants.OPCODE_CLOSE && opCode != Constants.OPCODE_PING
                    && opCode != Constants.OPCODE_PONG) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0003, Integer.valueOf(opCode));
            }
            if (!fin) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0008);
            }
        } else if (opCode == Constants.OPCODE_CONTINUATION) {
            if (!continuationExpected) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0003, Integer.valueOf(opCode));
            }
        } else if (opCode == Constants.OPCODE_TEXT || opCode == Constants.OPCODE_BINARY) {
            if (continuationExpected) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0004);
            }
        } else {
            throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0003, Integer.valueOf(opCode));
        }
        // Clients mask every frame, servers none (RFC 6455 5.1).
        if (isMasked() && !masked) {
            throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0005);
        }
        if (!isMasked() && masked) {
            // The catalogue has no text for this case.
            throw new WebSocketIOException(new CloseReason(CloseCodes.PROTOCOL_ERROR, null));
        }
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0021_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0021_LEVEL, JeusMessage_WebSocketFrame._0021,
                    webSocketSession.getLoggableId(), Boolean.valueOf(masked), Integer.valueOf(lengthField));
        }

        int pos = readPos + 2;
        if (lengthField == 126) {
            payloadLength = ((inputBuffer[pos] & 0xFF) << 8) | (inputBuffer[pos + 1] & 0xFF);
            pos += 2;
        } else if (lengthField == 127) {
            payloadLength = 0;
            for (int i = 0; i < 8; i++) {
                payloadLength = (payloadLength << 8) | (inputBuffer[pos++] & 0xFF);
            }
            // The most significant bit must be 0 (RFC 6455 5.2); a long cannot hold it.
            if (payloadLength < 0) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0006,
                        Long.toUnsignedString(payloadLength));
            }
        } else {
            payloadLength = lengthField;
        }
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0022_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0022_LEVEL, JeusMessage_WebSocketFrame._0022,
                    webSocketSession.getLoggableId(), Long.valueOf(payloadLength));
        }
        if (isControl()) {
            if (payloadLength > Constants.MAX_CONTROL_PAYLOAD) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0007,
                        Long.valueOf(payloadLength));
            }
            if (opCode == Constants.OPCODE_CLOSE && payloadLength == 1) {
                throw frameError(CloseCodes.PROTOCOL_ERROR, JeusMessage_WebSocketFrame._0009);
            }
        }
        if (masked) {
            System.arraycopy(inputBuffer, pos, mask, 0, 4);
            pos += 4;
        }
        readPos = pos;
        payloadRead = 0;

        if (!isControl()) {
            if (opCode != Constants.OPCODE_CONTINUATION) {
                startMessage();
            }
            continuationExpected = !fin;
            // A whole binary message must fit the buffer; checked now, before any of it is read.
            if (messageHandler != null && !textMessage && !partial
                    && messageBufferBinary.position() + payloadLength > messageBufferBinary.capacity()) {
                throw frameError(CloseCodes.TOO_BIG, JeusMessage_WebSocketFrame._0013,
                        Integer.valueOf(messageBufferBinary.capacity()),
                        Long.valueOf(messageBufferBinary.position() + payloadLength));
            }
        }
        return true;
    }

    /** Picks the handler of a new text or binary message, or drops the message. */
    private void startMessage() {
        textMessage = opCode == Constants.OPCODE_TEXT;
        int size;
        if (textMessage) {
            messageHandler = webSocketSession.getTextMessageHandler();
            size = webSocketSession.getMaxTextMessageBufferSize();
        } else {
            messageHandler = webSocketSession.getBinaryMessageHandler();
            size = webSocketSession.getMaxBinaryMessageBufferSize();
        }
        if (messageHandler == null) {
            if (textMessage) {
                log(JeusMessage_WebSocketFrame._0030_LEVEL, JeusMessage_WebSocketFrame._0030);
            } else {
                log(JeusMessage_WebSocketFrame._0032_LEVEL, JeusMessage_WebSocketFrame._0032);
            }
            return;
        }
        if (size < 1) {
            messageHandler = null;
            if (textMessage) {
                log(JeusMessage_WebSocketFrame._0031_LEVEL, JeusMessage_WebSocketFrame._0031);
            } else {
                log(JeusMessage_WebSocketFrame._0033_LEVEL, JeusMessage_WebSocketFrame._0033);
            }
            return;
        }
        partial = messageHandler instanceof MessageHandler.Partial;
        // The sizes may change between messages, so the buffers follow them.
        if (textMessage) {
            if (messageBufferText == null || messageBufferText.capacity() != size) {
                messageBufferText = CharBuffer.allocate(size);
            }
            messageBufferText.clear();
            textBytes.clear();
            utf8Decoder.reset();
        } else {
            if (messageBufferBinary == null || messageBufferBinary.capacity() != size) {
                messageBufferBinary = ByteBuffer.allocate(size);
            }
            messageBufferBinary.clear();
        }
    }

    /**
     * Consumes the payload of the current frame as far as it is present.
     *
     * @return true once the frame is complete
     */
    private boolean processData() throws IOException {
        log(JeusMessage_WebSocketFrame._0023_LEVEL, JeusMessage_WebSocketFrame._0023);
        if (isControl()) {
            return processDataControl();
        }
        if (messageHandler == null) {
            // Dropped message: skip its payload.
            int n = (int) Math.min(writePos - readPos, payloadLength - payloadRead);
            readPos += n;
            payloadRead += n;
            return payloadRead == payloadLength;
        }
        return textMessage ? processDataText() : processDataBinary();
    }

    private boolean processDataControl() throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0024_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0024_LEVEL, JeusMessage_WebSocketFrame._0024,
                    webSocketSession.getLoggableId(), Integer.valueOf(opCode));
        }
        int n = (int) payloadLength;
        // A control payload (at most 125 bytes) is handled whole, so it waits in inputBuffer.
        if (writePos - readPos < n) {
            return false;
        }
        unmask(n);
        int start = readPos;
        readPos += n;
        payloadRead = n;
        if (opCode == Constants.OPCODE_CLOSE) {
            closeReceived = true;
            CloseCode closeCode = CloseCodes.NO_STATUS_CODE;
            String reason = null;
            if (n >= 2) {
                int code = ((inputBuffer[start] & 0xFF) << 8) | (inputBuffer[start + 1] & 0xFF);
                try {
                    reason = Constants.UTF_8.newDecoder().decode(ByteBuffer.wrap(inputBuffer, start + 2, n - 2))
                            .toString();
                } catch (CharacterCodingException e) {
                    throw frameError(CloseCodes.NOT_CONSISTENT, JeusMessage_WebSocketFrame._0010);
                }
                // Only the codes RFC 6455 7.4 lets an endpoint send; the catalogue has no text for it.
                if (code < 1000 || code >= 5000 || code == 1004 || code == 1005 || code == 1006
                        || code >= 1015 && code < 3000) {
                    throw new WebSocketIOException(new CloseReason(CloseCodes.PROTOCOL_ERROR, null));
                }
                closeCode = CloseCodes.getCloseCode(code);
            }
            webSocketSession.onClose(new CloseReason(closeCode, reason));
        } else if (opCode == Constants.OPCODE_PING) {
            if (webSocketSession.isOpen()) {
                webSocketSession.getBasicRemote().sendPong(
                        ByteBuffer.wrap(Arrays.copyOfRange(inputBuffer, start, start + n)));
            }
        } else {
            MessageHandler.Whole<PongMessage> handler = webSocketSession.getPongMessageHandler();
            if (handler != null) {
                ByteBuffer data = ByteBuffer.wrap(Arrays.copyOfRange(inputBuffer, start, start + n));
                PongMessage pong = () -> data;
                try {
                    handler.onMessage(pong);
                } catch (RuntimeException e) {
                    webSocketSession.getLocal().onError(webSocketSession, e);
                }
            }
        }
        return true;
    }

    private boolean processDataText() throws IOException {
        log(JeusMessage_WebSocketFrame._0025_LEVEL, JeusMessage_WebSocketFrame._0025);
        while (true) {
            transferPayload(textBytes);
            boolean frameDone = payloadRead == payloadLength;
            textBytes.flip();
            // Bytes of an incomplete character stay in textBytes until the rest arrives; at the end
            // of the message they are an error.
            CoderResult result = utf8Decoder.decode(textBytes, messageBufferText, frameDone && fin);
            textBytes.compact();
            if (result.isError()) {
                throw frameError(CloseCodes.NOT_CONSISTENT, JeusMessage_WebSocketFrame._0011);
            }
            if (result.isOverflow()) {
                if (!partial) {
                    throw frameError(CloseCodes.TOO_BIG, JeusMessage_WebSocketFrame._0012,
                            Integer.valueOf(messageBufferText.capacity()));
                }
                deliverText(false);
                continue;
            }
            if (frameDone) {
                if (fin) {
                    deliverText(true);
                } else if (partial && messageBufferText.position() > 0) {
                    deliverText(false);
                }
                return true;
            }
            if (readPos == writePos) {
                if (partial && messageBufferText.position() > 0) {
                    deliverText(false);
                }
                return false;
            }
            // textBytes was full: decode the next part of the payload.
        }
    }

    private boolean processDataBinary() {
        log(JeusMessage_WebSocketFrame._0026_LEVEL, JeusMessage_WebSocketFrame._0026);
        while (true) {
            transferPayload(messageBufferBinary);
            if (payloadRead == payloadLength) {
                if (fin) {
                    deliverBinary(true);
                } else if (partial && messageBufferBinary.position() > 0) {
                    deliverBinary(false);
                }
                return true;
            }
            // A partial handler gets what has arrived, or a full buffer; a whole message always
            // fits (checked with the header), so it only waits for more input here.
            if (partial && messageBufferBinary.position() > 0) {
                deliverBinary(false);
            }
            if (readPos == writePos) {
                return false;
            }
        }
    }

    /** Unmasks as much of the payload as is present and fits into dst, and consumes it. */
    private void transferPayload(ByteBuffer dst) {
        int n = (int) Math.min(Math.min(writePos - readPos, payloadLength - payloadRead), dst.remaining());
        unmask(n);
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0018_LEVEL, JeusMessage_WebSocketFrame._0018,
                    Integer.valueOf(n), HexaDump.dump(inputBuffer, readPos, n));
        }
        dst.put(inputBuffer, readPos, n);
        readPos += n;
        payloadRead += n;
    }

    /** Unmasks, in place, the next n payload bytes at readPos. */
    private void unmask(int n) {
        if (masked) {
            for (int i = 0; i < n; i++) {
                inputBuffer[readPos + i] ^= mask[(int) ((payloadRead + i) & 3)];
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliverText(boolean last) {
        messageBufferText.flip();
        String text = messageBufferText.toString();
        messageBufferText.clear();
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0034_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0034_LEVEL, JeusMessage_WebSocketFrame._0034, messageHandler,
                    webSocketSession.getLoggableId(), Boolean.valueOf(partial), Boolean.valueOf(last));
        }
        try {
            if (partial) {
                ((MessageHandler.Partial<String>) messageHandler).onMessage(text, last);
            } else {
                ((MessageHandler.Whole<String>) messageHandler).onMessage(text);
            }
        } catch (RuntimeException e) {
            webSocketSession.getLocal().onError(webSocketSession, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliverBinary(boolean last) {
        messageBufferBinary.flip();
        // A fresh buffer, since the handler may keep it while the message buffer is reused.
        ByteBuffer data = ByteBuffer.allocate(messageBufferBinary.remaining());
        data.put(messageBufferBinary).flip();
        messageBufferBinary.clear();
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0035_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0035_LEVEL, JeusMessage_WebSocketFrame._0035, messageHandler,
                    webSocketSession.getLoggableId(), Boolean.valueOf(partial), Boolean.valueOf(last));
        }
        try {
            if (partial) {
                ((MessageHandler.Partial<ByteBuffer>) messageHandler).onMessage(data, last);
            } else {
                ((MessageHandler.Whole<ByteBuffer>) messageHandler).onMessage(data);
            }
        } catch (RuntimeException e) {
            webSocketSession.getLocal().onError(webSocketSession, e);
        }
    }

    /** Logs a message whose only argument is the session. */
    private void log(Level level, int code) {
        if (logger.isLoggable(level)) {
            logger.log(level, code, webSocketSession.getLoggableId());
        }
    }

    private boolean isControl() {
        return (opCode & 0x08) != 0;
    }

    private static WebSocketIOException frameError(CloseCode closeCode, int messageCode, Object... args) {
        return new WebSocketIOException(new CloseReason(closeCode, JeusMessageBundles.getMessage(messageCode, args)));
    }
}
