/*
 * Holds the messages for the server side: endpoint deployment and path mapping, HttpUpgradeHandler
 * setup and teardown, frame reading and writing, session lifecycle, and ServerApplicationConfig
 * filtering. Each message is an int id, a Level and a text with indexed placeholders, bound by one
 * shared number. The static block passes the class to ErrorMsgManager.init when the class is first
 * initialized.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

@SuppressWarnings("javadoc")
public class JeusMessage_WebSocketServer extends JeusMessage {
	public static final String moduleName = "WebSocketServer";

	/**
	 * The id starts at 0 by Java's default and nothing here assigns it. It pairs with the
	 * _0001_LEVEL and _0001_MSG fields, as does each later number with its own pair.
	 */
	public static int _0001;
	public static final Level _0001_LEVEL = Level.WARNING;
	public static final String _0001_MSG = "No ServletContext was specified.";

	public static int _0002;
	public static final Level _0002_LEVEL = Level.WARNING;
	public static final String _0002_MSG = "Cannot deploy POJO class [{0}] as it is not annotated with @ServerEndpoint.";

	public static int _0003;
	public static final Level _0003_LEVEL = Level.WARNING;
	public static final String _0003_MSG = "Failed to create configurator of type [{0}] for POJO of type [{1}].";

	public static int _0004;
	public static final Level _0004_LEVEL = Level.WARNING;
	public static final String _0004_MSG = "Failed to close the session[{0}] properly.";

	public static int _0005;
	public static final Level _0005_LEVEL = Level.INFO;
	/**
	 * This is INFO although it states a call-order rule: preInit() has to run before the container
	 * calls init() on the upgrade handler. It has no placeholders.
	 */
	public static final String _0005_MSG = "The preInit() method must be called to configure the WebSocket HttpUpgradeHandler before the container calls init(). Usually, this means the Servlet that created the WebSocketHttpUpgradeHandler instance should also call preInit().";

	public static int _0006;
	public static final Level _0006_LEVEL = Level.WARNING;
	public static final String _0006_MSG = "Failed to close WebConnection while destroying the WebSocket HttpUpgradeHandler[{0}].";

	public static int _0007;
	public static final Level _0007_LEVEL = Level.INFO;
	/**
	 * This is INFO for one bad segment {0} within path {1}, while _0008, for a whole invalid path,
	 * is WARNING.
	 */
	public static final String _0007_MSG = "The segment [{0}] is not valid in the provided path [{1}].";

	public static int _0008;
	public static final Level _0008_LEVEL = Level.WARNING;
	public static final String _0008_MSG = "The path [{0}] is not valid.";

	public static int _0009;
	public static final Level _0009_LEVEL = Level.WARNING;
	/**
	 * {0} is the path that two endpoints would share, and {1} is an endpoint mapped to it.
	 */
	public static final String _0009_MSG = "Multiple Endpoints are not allowed to be mapped to the same path [{0}]. Endpoint=[{1}]";

	public static int _0010;
	public static final Level _0010_LEVEL = Level.WARNING;
	public static final String _0010_MSG = "Unable to create encoder of type [{0}].";

	public static int _0011;
	public static final Level _0011_LEVEL = Level.WARNING;
	/**
	 * This refers to registering endpoints after deployment and has no placeholders.
	 */
	public static final String _0011_MSG = "No further Endpoints can be registered because the websocket application has already been deployed.";

	public static int _0012;
	public static final Level _0012_LEVEL = Level.INFO;
	public static final String _0012_MSG = "This connection was established under an authenticated HTTP session that has ended.";

	public static int _0013;
	public static final Level _0013_LEVEL = Level.WARNING;
	public static final String _0013_MSG = "Data processing is not available for WebSocketFrameServer. Session[{0}] will be closed.";

	public static int _0014;
	public static final Level _0014_LEVEL = Level.WARNING;
	public static final String _0014_MSG = "IOException occured during reading data from the session[{0}].";

	public static int _0015;
	public static final Level _0015_LEVEL = Level.FINER;
	/**
	 * _0015 to _0017 and _0019 to _0023 trace handler, session and frame events at FINER or
	 * FINEST.
	 */
	public static final String _0015_MSG = "WebSocket HttpUpgradeHandler for session[{0}] will be destroyed.";

	public static int _0016;
	public static final Level _0016_LEVEL = Level.FINER;
	public static final String _0016_MSG = "WebSocketSession[{0}] created.";

	public static int _0017;
	public static final Level _0017_LEVEL = Level.FINEST;
	public static final String _0017_MSG = "WebSocketFrameServer.onDataAvailable() called for session[{0}].";

	public static int _0018;
	public static final Level _0018_LEVEL = Level.WARNING;
	/**
	 * This is WARNING among the traces. Its text points to an exception below that the text itself
	 * does not hold.
	 */
	public static final String _0018_MSG = "{0}.onError() called with the exception below.";

	public static int _0019;
	public static final Level _0019_LEVEL = Level.FINEST;
	public static final String _0019_MSG = "{0}.onWritePossible({1}) called.";

	public static int _0020;
	public static final Level _0020_LEVEL = Level.FINEST;
	public static final String _0020_MSG = "WebSocket Header and Data Dump : \n===========\n{0}===========";

	public static int _0021;
	public static final Level _0021_LEVEL = Level.FINEST;
	/**
	 * There are four placeholders: the byte count {0}, the read and write positions {1} and {2},
	 * and the dump {3}.
	 */
	public static final String _0021_MSG = "Read {0} bytes from the client (body is masked) : readPos={1}, writePos={2}\n===========\n{3}===========";

	public static int _0022;
	public static final Level _0022_LEVEL = Level.FINEST;
	public static final String _0022_MSG = "WebSocketRemoteEndpointImplServer.clearHandler() was called. Handler[{0}] was cleared.";

	public static int _0023;
	public static final Level _0023_LEVEL = Level.FINEST;
	public static final String _0023_MSG = "WebSocket session[{0}] was closed.";

	public static int _0024;
	public static final Level _0024_LEVEL = Level.FINEST;
	/**
	 * This is at FINEST, while _0025 about empty path segments is at WARNING.
	 */
	public static final String _0024_MSG = "The parameter [{0}] appears more than once in the path which is not permitted.";

	public static int _0025;
	public static final Level _0025_LEVEL = Level.WARNING;
	public static final String _0025_MSG = "The path [{0}] contains one or more empty segments which are is not permitted.";

	public static int _0026;
	public static final Level _0026_LEVEL = Level.WARNING;
	/**
	 * _0026 and _0028 both report no server endpoints. _0028 adds {0}, the ServerApplicationConfig
	 * implementations.
	 */
	public static final String _0026_MSG = "There are no WebSocket server endpoints so that WebSocketContainer is not created.";

	public static int _0027;
	public static final Level _0027_LEVEL = Level.FINE;
	public static final String _0027_MSG = "WebSocket endpoint related classes : {0}";

	public static int _0028;
	public static final Level _0028_LEVEL = Level.WARNING;
	public static final String _0028_MSG = "WebSocket ServerApplicationConfig implementations[{0}] indicate that there are no WebSocket server endpoints.";

	public static int _0030;
	public static final Level _0030_LEVEL = Level.INFO;
	/**
	 * The numbering skips _0029. _0030 and _0031 are INFO notes on endpoint config classes and on
	 * config-based filtering of POJO endpoints.
	 */
	public static final String _0030_MSG = "Endpoint [{0}] has specific WebSocket ServerEndpointConfig class [{1}]";

	public static int _0031;
	public static final Level _0031_LEVEL = Level.INFO;
	public static final String _0031_MSG = "WebSocket ServerApplicationConfig implementations [{0}] is exist and filtering pojo Endpoint.";

	static {
		// This runs once on first initialization of the class. A read of a _MSG constant alone
		// does not trigger it.
		ErrorMsgManager.init(JeusMessage_WebSocketServer.class);
	}
}
