/*
 * Holds the messages for sending data through a WebSocket remote endpoint: refused or failed
 * sends, closed streams and writers, encoder and decoder creation, and traces of frames, buffers
 * and queued message parts. Each message is an int id, a Level and a text with {0}-style
 * placeholders, tied together by one number. The label is WebSocketEndpoint, which differs from
 * the class name's suffix. The static block passes the class to ErrorMsgManager.init on first
 * initialization.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

@SuppressWarnings("javadoc")
public class JeusMessage_WebSocketRemoteEndpoint extends JeusMessage {
	public static final String moduleName = "WebSocketEndpoint";

	/**
	 * As in the other catalogs, each id starts at 0 by default and this class never assigns it.
	 */
	public static int _0001;
	public static final Level _0001_LEVEL = Level.WARNING;
	public static final String _0001_MSG = "Flushing batched messages before closing the session failed.";

	public static int _0002;
	public static final Level _0002_LEVEL = Level.WARNING;
	/**
	 * _0002 and _0003 both refuse a send for session {0}: the first because another send is
	 * running, the second because the session is closed.
	 */
	public static final String _0002_MSG = "Message will not be sent because the WebSocket session[{0}] is currently sending another message.";

	public static int _0003;
	public static final Level _0003_LEVEL = Level.WARNING;
	public static final String _0003_MSG = "Message will not be sent because the WebSocket session[{0}] has been closed.";

	public static int _0004;
	public static final Level _0004_LEVEL = Level.WARNING;
	public static final String _0004_MSG = "When sending a fragmented message, all fragments bust be of the same type.";

	public static int _0005;
	public static final Level _0005_LEVEL = Level.WARNING;
	public static final String _0005_MSG = "The OutputStream has been closed.";

	public static int _0006;
	public static final Level _0006_LEVEL = Level.WARNING;
	public static final String _0006_MSG = "This method may not be called as the Writer has been closed.";

	public static int _0007;
	public static final Level _0007_LEVEL = Level.WARNING;
	public static final String _0007_MSG = "No encoder specified for the object of class [{0}].";

	public static int _0008;
	/**
	 * SEVERE is the highest level in this catalog, used only here and in _0009, where an encoder
	 * or decoder cannot be instantiated.
	 */
	public static final Level _0008_LEVEL = Level.SEVERE;
	public static final String _0008_MSG = "The specified encoder of type [{0}] could not be instantiated.";

	public static int _0009;
	public static final Level _0009_LEVEL = Level.SEVERE;
	public static final String _0009_MSG = "The specified decoder of type [{0}] could not be instantiated.";

	public static int _0010;
	public static final Level _0010_LEVEL = Level.FINEST;
	/**
	 * _0010 to _0013 trace outgoing data. Text sends show the string and byte sends show the
	 * buffer's position and limit. The Future variants add the value after "by".
	 */
	public static final String _0010_MSG = "Send String : {0}";

	public static int _0011;
	public static final Level _0011_LEVEL = Level.FINEST;
	public static final String _0011_MSG = "Send String Future: {0} by {1}";

	public static int _0012;
	public static final Level _0012_LEVEL = Level.FINEST;
	public static final String _0012_MSG = "Send Bytes : position[{0}] limit[{1}]";

	public static int _0013;
	public static final Level _0013_LEVEL = Level.FINEST;
	public static final String _0013_MSG = "Send Bytes Future : position[{0}] limit[{1}] by {2}";


	public static int _0014;
	public static final Level _0014_LEVEL = Level.FINEST;
	/**
	 * The embedded newlines and ===== rules frame {0} and {1} as a block spanning several log
	 * lines.
	 */
	public static final String _0014_MSG = "WebSocket Header and Message Dump\n==========\n{0}\n{1}\n==========";

	public static int _0015;
	public static final Level _0015_LEVEL = Level.FINER;
	/**
	 * _0015 and _0016 are FINER, one level more visible than the FINEST traces around them.
	 */
	public static final String _0015_MSG = "Send Partial Bytes : position[{0}] limit[{1}]";

	public static int _0016;
	public static final Level _0016_LEVEL = Level.FINER;
	/**
	 * {2}, after position and limit, is a dump set between ===== lines.
	 */
	public static final String _0016_MSG = "OutputBufferSendHandler.write :: flush output buffer\nOutputByte message : position[{0}] limit[{1}}\n==========\n{2}\n==========";

	public static int _0017;
	public static final Level _0017_LEVEL = Level.FINEST;
	public static final String _0017_MSG = "MessagePart added in MessagePart queue.\n==========\n{0}\n==========";

	public static int _0018;
	public static final Level _0018_LEVEL = Level.FINEST;
	public static final String _0018_MSG = "MessagePart write immediately.";

	public static int _0019;
	public static final Level _0019_LEVEL = Level.FINEST;
	/**
	 * _0019 and _0020 trace a full output buffer being flushed before a header or a payload is
	 * copied.
	 */
	public static final String _0019_MSG = "OutputBuffer is full during header copy. OuputBuffer will be flushed first.";
	
	public static int _0020;
	public static final Level _0020_LEVEL = Level.FINEST;
	public static final String _0020_MSG = "OutputBuffer is full during payload copy. OuputBuffer will be flushed first.";
	
	public static int _0021;
	public static final Level _0021_LEVEL = Level.FINEST;
	public static final String _0021_MSG = "OutputBufferSendHandler.write :: output buffer is not full. Wait until buffer full.";

	public static int _0022;
	public static final Level _0022_LEVEL = Level.FINEST;
	public static final String _0022_MSG = "{0}.onResult() was called with result {1}";

	public static int _0023;
	public static final Level _0023_LEVEL = Level.FINEST;
	public static final String _0023_MSG = "{0}.close() of WebSocketSessio[{1}] was called and encoder[{2}] in {3} will be destroyed.";

	public static int _0024;
	public static final Level _0024_LEVEL = Level.WARNING;
	/**
	 * {0} is the endpoint state and {1} the session.
	 */
	public static final String _0024_MSG = "The remote endpoint was in state [{0}] which is an invalid state for called method. This is because another thread is sending data via this session[{1}].";

	public static int _0025;
	public static final Level _0025_LEVEL = Level.WARNING;
	public static final String _0025_MSG = "The remainder of the message will not be sent because the WebSocket session[{0}] has been closed.";

	public static int _0026;
	public static final Level _0026_LEVEL = Level.WARNING;
	public static final String _0026_MSG = "Sending data failed for session[{0}].";
	
	public static int _0027;
	public static final Level _0027_LEVEL = Level.WARNING;
	/**
	 * _0027 and _0028 have no placeholders; they name a null data or null handler argument.
	 */
	public static final String _0027_MSG = "Invalid null data argument";

	public static int _0028;
	public static final Level _0028_LEVEL = Level.WARNING;
	public static final String _0028_MSG = "Invalid null handler argument";

	static {
		// This runs on first initialization of the class. A read that touches only the _MSG
		// constant variables does not trigger it.
		ErrorMsgManager.init(JeusMessage_WebSocketRemoteEndpoint.class);
	}
}
