package leica.disto.api.Communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import leica.disto.api.AsyncSubsystem.ThreadWork;
import leica.disto.api.JavaParts.Trace;
import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

import tangible.RefObject;

/**
 * Polling listener thread: each Listen pass accepts on every server socket, then reads from every
 * stored client socket; client sockets are keyed by remote host address, and a loopback channel
 * carries the request to stop the loop.
 */
public class CTcpListener extends ThreadWork implements IListener {

	private static final char TERMINATE = 't';
	private static final int ACCEPT_TIMEOUT_MS = 100;

	public ConnectionAcceptHandler ConnectionAccept;
	public SocketClosedHandler ConnectionClosed;
	public DataRecvHandler DataRecv;

	private Object _Guard = new Object();

	private ILog _Logger;
	private int[] _Ports;
	private HashMap<String, Socket> _ClientSockets;
	private List<ServerSocket> _ServerSockets;

	private ConnectionAcceptHandler _ConnectionAccept;
	private SocketClosedHandler _ConnectionClosed;
	private DataRecvHandler _DataRecv;

	/**
	 * Get the internally used naming scheme , based on which the socket channels
	 * are held within the listener.
	 * 
	 * @param cl
	 *            the socket for which to return the internal name from
	 * @return the name as used in storage
	 */
	public static String Key(Socket cl) {
		// Only the host address is used, without the port, so two connections from the same host
		// map to the same key; _AddConnection keeps only the first of them and closes the other.
		return cl.getInetAddress().getHostAddress();
	}

	/**
	 * Get the port that has been used for the server channel configuration.
	 * 
	 * @return the port used
	 */
	@Override
	public final int[] getPorts() {
		return _Ports;
	}

	/**
	 * Get the logger to be used by the listener.
	 * 
	 * @return the logger used
	 */
	public final ILog getLogger() {
		return _Logger;
	}

	/**
	 * Create a new TcpListener by using the specified port for the server
	 * socket.
	 * 
	 * @param name
	 *            the name assigned to the thread
	 * @param ports
	 *            the ports to use for the server socket
	 * @param logger
	 *            the log implementation to use
	 */
	public CTcpListener(String name, int[] ports, ILog logger) {
		super(name);

		_Logger = logger;

		_Ports = ports;

		_ClientSockets = new HashMap<String, Socket>();
		_ServerSockets = new ArrayList<ServerSocket>();

		// create a internal connection (loop-back connection on this computer)
		// that is only used for internal purposes
		// like terminating the listening socket
		String localhost = "127.0.0.1";

		if (localhost == null) {
			throw new CExceptionCommunication();
		} else {

			try {
				// The socket for the internal loopback channel is bound first, on all local addresses,
				// on the port chosen by _GetInternalPort, which is one of the configured ports. That
				// port is bound again in the loop below; the second bind throws an IOException, which
				// _AddServerSocket logs and skips, so each port ends up with one server socket.
				_AddServerSocket(InetAddress.getByAddress(new byte[4]), _GetInternalPort());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < _Ports.length; i++) {
				int p = _Ports[i];
				try {
					_AddServerSocket(InetAddress.getByAddress(new byte[4]), p);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the smallest configured port: the first entry replaces the -1 start value, and later
	 * entries can only lower it. For {5000, 4000} the result is 5000, then 4000. With an empty
	 * array it stays -1.
	 */
	private int _GetInternalPort() {
		int result = -1;
		for (int i = 0; i < _Ports.length; i++) {
			if (result < 0) {
				result = Math.max(result, _Ports[i]);
			} else {
				result = Math.min(result, _Ports[i]);
			}
		}
		_Logger.Debug("TCP listener is using port " + new Integer(result).toString()
				+ " for internal loopback communication channel");
		return result;
	}

	private void _AddServerSocket(InetAddress localaddr, int port) {
		try {
			_ServerSockets.add(_CreateServerSocket(localaddr, port));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create a server socket that listens on the specific port.
	 * 
	 * @param port
	 *            the local port to bind
	 * @throws IOException
	 */
	private ServerSocket _CreateServerSocket(InetAddress localaddr, int port) throws IOException {
		// A backlog of 0 lets the platform choose its default queue length.
		ServerSocket socket = new ServerSocket(port, 0, localaddr);
		// accept gives up after this wait, so a pass goes on to the other sockets.
		socket.setSoTimeout(ACCEPT_TIMEOUT_MS);
		_Logger.Info("listening socket on: " + socket.getInetAddress().getHostAddress());
		return socket;
	}

	/**
	 * Get a socket connection to the specified host.
	 * 
	 * @param inetAddr
	 *            host to connect to
	 * @param port
	 *            port to connect to
	 * @return new socket connected to destination
	 */
	private Socket _CreateClientSocket(InetAddress inetAddr, int port) {
		Socket s = null;
		try {
			s = new Socket(inetAddr, port);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		_Logger.Info("connected socket to: " + inetAddr.toString());
		return s;
	}

	@Override
	protected void finalize() throws Throwable {
		// Only traces leftover sockets and closes nothing; sockets are closed by _Cleanup when the
		// thread loop ends.
		for (Socket pc : _ClientSockets.values()) {
			Trace.WriteLine("lingering client socket! ::Close was never called");
		}
		for (ServerSocket psos : _ServerSockets) {
			Trace.WriteLine("lingering server socket! ::Close was never called");
		}
	}

	/**
	 * Process all server and client sockets once.
	 * 
	 * @return true, if the thread should terminate, otherwise false
	 */
	@Override
	public final boolean Listen() {
		// list of sockets to listen on for incoming connection requests
		ArrayList<Object> listenOn = new ArrayList<Object>();
		// add the server sockets
		for (ServerSocket s : _ServerSockets) {
			listenOn.add(s);
		}
		// add the existing connections (sockets to be read from)
		for (Socket cs : _ClientSockets.values()) {
			listenOn.add(cs);
		}

		boolean terminate = false;
		// Iterates over a snapshot, so a socket disposed during this pass leaves the list being
		// walked unchanged.
		for (int i = 0; i < listenOn.size(); i++) {
			Object current = listenOn.get(i);

			// List.contains compares with equals, which for sockets is identity, so client sockets
			// never match here.
			if (_ServerSockets.contains(current)) {
				// handle readable server sockets
				_HandleReadableServerSocket((ServerSocket) current);
			} else {
				// handle readable client sockets
				try {
					// A stop request on any client socket in this pass ends the loop.
					terminate |= _HandleReadableClientSocket((Socket) current);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return terminate;
	}

	/**
	 * Handle a readable server socket. That is accept an incoming connection
	 * request and notify the parent instance.
	 * 
	 * @param ss
	 *            server socket with incoming connection requests
	 */
	private void _HandleReadableServerSocket(ServerSocket ss) {
		Socket accepted = null;
		try {
			// accept waits up to ACCEPT_TIMEOUT_MS for a connection; with none the pass goes on.
			accepted = ss.accept();
		} catch (SocketTimeoutException e) {
			return;
		} catch (IOException e) {
			LogManager.GetLogger(this.getClass()).Error("", new RuntimeException(e));
			return;
		}
		InetAddress clientAddr = accepted.getInetAddress();
		_Logger.Info("accepted connection from: " + clientAddr.getHostAddress());
		if (clientAddr.getHostAddress().equals("127.0.0.1")) {
			_Logger.Debug("handling internal connection: " + clientAddr.getHostAddress());
			_AddConnection(accepted);
		} else {
			_Logger.Debug("handling external connection: " + clientAddr.getHostAddress());
			_NotifyConnectionAccept(accepted);
		}
	}

	/**
	 * Try to notify the instantiator of the listener about a new established
	 * client connection.
	 * 
	 * @param accepted
	 *            the accepted connection
	 */
	private void _NotifyConnectionAccept(Socket accepted) {
		if (ConnectionAccept != null) {
			// The Boolean is unboxed, so the handler must return true or false; true keeps the
			// socket in the pool.
			Boolean finallyConnected = ConnectionAccept.invoke(this, accepted);
			if (finallyConnected) {
				_Logger.Info("listening on connection from: " + accepted.getInetAddress().toString());
				// if the connection is supposed to be kept alive, add it
				_AddConnection(accepted);
			} else {
				_Logger.Info("not listening on connection from: " + accepted.getInetAddress().toString());
			}
		} else {
			// close the connection
			_Logger.Warn("no handler for new connections installed - rejected connection from: "
					+ accepted.getInetAddress().toString());
			RefObject<Socket> tempRef_accepted = new RefObject<Socket>(accepted);
			_DisposeSocket(tempRef_accepted);
			accepted = tempRef_accepted.argValue;
		}
	}

	/**
	 * Handle a readable client socket. That is receive data and notify the
	 * parent instance.
	 * 
	 * @param c
	 *            client socket
	 * @return true, if the returned data contains the terminator
	 * @throws IOException
	 */
	private boolean _HandleReadableClientSocket(Socket c) throws IOException {
		boolean terminate = false;

		// Loopback client sockets carry only the stop request; they are never passed to the data
		// handler.
		if (c.getInetAddress().getHostAddress().equals("127.0.0.1")) {
			// check whether a terminator has been received for an internal
			// channel
			if (c.getInputStream().available() > 0) {
				byte[] buff = new byte[10];
				int nread = c.getInputStream().read(buff);
				if (nread > 0) {
					terminate = false;
					// Stop only on exactly two bytes, TERMINATE followed by '\r'; any other
					// content is acknowledged and ignored.
					if (nread == 2 && buff[0] == TERMINATE && (buff[1] == '\r')) {
						terminate = true;
					}
					// The '\r' reply releases the blocking read in Terminate.
					c.getOutputStream().write(new byte[] { '\r' });
				}
			} else if (c.isClosed()) {
				// free the connection
				RefObject<Socket> tempRef_c = new RefObject<Socket>(c);
				_DisposeSocket(tempRef_c);
				c = tempRef_c.argValue;
			}
		} else {
			// available() == 0 leaves the connection open unless the socket has already been
			// closed, so a peer that is merely idle during a pass stays connected.
			if (c.getInputStream().available() > 0) {
				// some bytes pending at channel
				if (DataRecv != null) {
					DataRecv.OnDataReceived(this, c);
				}
			} else if (c.isClosed()) {
				// socket already closed
				// free the connection
				RefObject<Socket> tempRef_c2 = new RefObject<Socket>(c);
				_DisposeSocket(tempRef_c2);
				c = tempRef_c2.argValue;
			}
		}

		return terminate;
	}

	/**
	 * Disposes a socket, freeing up the associated resources (native channel
	 * handles, streams, ...). Successful completion of this method will result
	 * in setting the referenced socket instance to null.
	 * 
	 * @param socket
	 *            the socket instance to free up all resources from.
	 */
	private void _DisposeSocket(RefObject<Socket> socket) {
		// The address is read before _CloseSocket sets the reference to null.
		String name = socket.argValue.getInetAddress().getHostAddress();

		String key = CTcpListener.Key(socket.argValue);
		synchronized (_Guard) {
			if (_ClientSockets.containsKey(key)) {
				_ClientSockets.remove(key);
			}
		}

		_CloseSocket(socket);

		// The error code logged is always -1.
		_Logger.Debug(String.format("closed socket %1$s with error-code: %2$s", name, -1));
	}

	/**
	 * Main implementation of the ThreadWork that runs the service until it is
	 * externally terminated.
	 */
	@Override
	protected void ThreadMain() {
		// while - exceptionless - processing requested
		boolean terminate = false;
		// Runs until a pass reports that a terminator was received; cleanup happens only on this
		// thread.
		while (!terminate) {
			terminate = Listen();
		}
		_Cleanup();
	}

	/**
	 * main implementation of the thread to carry out all the relevant functions
	 * around the processing of network messages
	 */
	@Override
	public void run() {
		// while - exceptionless - processing requested
		boolean terminate = false;
		// Same loop as ThreadMain; whichever entry point runs, the sockets are closed only after
		// the loop ends.
		while (!terminate) {
			terminate = Listen();
		}
		_Cleanup();
	}

	/**
	 * Terminates the thread that is running the Listner message loop.
	 */
	@Override
	public void Terminate() {
		// connect to the loop-back address (internal connection) and as soon as
		// the terminator has been written to the stream
		// the listener thread will break its internal loop and terminate
		Socket termSocket = null;
		try {
			// Connects to the internal loopback port; this connection is accepted by the listener
			// thread on its next pass.
			termSocket = _CreateClientSocket(
					InetAddress.getByName("127.0.0.1"), _GetInternalPort());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			// The two bytes must arrive together as TERMINATE followed by '\r', matching the check
			// in _HandleReadableClientSocket.
			termSocket.getOutputStream().write(new byte[]{(byte) TERMINATE, '\r'});
			byte[] resp = new byte[10];
			// Waits for the '\r' acknowledgement, so Terminate returns only after the listener has
			// seen the request.
			termSocket.getInputStream().read(resp);
			termSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.Terminate();
	}

	private void _Cleanup() {
		// _CloseSocket fires the closed handler for each non-loopback socket before closing it.
		for (String e : _ClientSockets.keySet()) {
			Socket pc = _ClientSockets.get(e);
			RefObject<Socket> tempRef_pc = new RefObject<Socket>(pc);
			_CloseSocket(tempRef_pc);
			pc = tempRef_pc.argValue;
		}
		// The map is cleared after the loop rather than inside it, so its key set is not modified
		// while it is being iterated.
		_ClientSockets.clear();

		for (ServerSocket pc2 : _ServerSockets) {
			try {
				pc2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		_ServerSockets.clear();
	}

	/**
	 * Checks whether a socket connection channel name is assigned to a
	 * established connection channel.
	 * 
	 * @param name
	 *            the socket name to check against
	 * @return true, if the channel exists, false otherwise
	 */
	@Override
	public final boolean HasConnection(String name) {
		boolean result = false;

		synchronized (_Guard) {
			if (_ClientSockets.containsKey(name)) {
				// isConnected stays true after a socket has been connected, even once it is
				// closed, so this reports past connection rather than current liveness.
				result = _ClientSockets.get(name).isConnected();
				if (!result) {
					_Logger.Warn(String.format("CTcpListener contains *not* connected socket for %1$s", name));
				}
			}
		}

		return result;
	}

	/**
	 * Get a socket connection for the channel specified
	 * 
	 * @param name
	 *            the socket name to get the connection from
	 * @return the socket with the specified name
	 */
	@Override
	public final Socket GetConnection(String name) {
		Socket result = null;
		synchronized (_Guard) {
			if (_ClientSockets.containsKey(name)) {
				result = _ClientSockets.get(name);
			}
		}
		return result;
	}

	/**
	 * Claim the use of a socket connection channel until you are done using it.
	 * 
	 * @param name
	 *            the name of the socket connection channel
	 * @return the socket if available, otherwise null
	 */
	@Override
	public final Socket ClaimConnection(String name) {
		// No claim is recorded; ReleaseConnection does nothing, so claim and release need no
		// pairing.
		return GetConnection(name);
	}

	/**
	 * Dispose of the connection with the specified name.
	 * 
	 * @param name
	 *            the name of the socket channel to dispose
	 */
	@Override
	public final void RemoveConnection(String name) {
		synchronized (_Guard) {
			if (_ClientSockets.containsKey(name)) {
				Socket x = _ClientSockets.get(name);
				RefObject<Socket> tempRef_x = new RefObject<Socket>(x);
				_DisposeSocket(tempRef_x);
				x = tempRef_x.argValue;
				// _DisposeSocket has already removed the key, so this remove has no effect.
				_ClientSockets.remove(name);
			}
		}
	}

	private void _CloseSocket(RefObject<Socket> socket) {
		// notify the registered handler
		_SocketClosed(socket.argValue);

		try {
			socket.argValue.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Through the RefObject, the caller's reference becomes null once the socket is closed.
		socket.argValue = null;
	}

	/**
	 * Release the socket connection channel with the specified name.
	 * 
	 * @param name
	 *            name of the connection channel to release
	 */
	@Override
	public final void ReleaseConnection(String name) {
		return;
	}

	/**
	 * Add a connection to the connection pool.
	 * 
	 * @param socket
	 *            the connection to add to the connection pool for later access
	 */
	private void _AddConnection(Socket socket) {
		// store reference to the client
		String key = CTcpListener.Key(socket);
		boolean stored = false;
		synchronized (_Guard) {
			// An existing entry for the same host is kept; the new socket is closed, not stored.
			if (!_ClientSockets.containsKey(key)) {
				_ClientSockets.put(key, socket);
				stored = true;
			}
		}
		if (!stored) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Notify the registered handler that a socket has been closed. Internal
	 * loop-back sockets are not reported.
	 * 
	 * @param s
	 *            the socket that has been closed
	 */
	private void _SocketClosed(Socket s) {
		// Loopback sockets are used only for the stop request and are never reported as closed.
		if (s.getInetAddress().getHostAddress().equals("127.0.0.1")) {
			// ignore internal workings - no connection closed events for them
			return;
		}
		if (ConnectionClosed != null) {
			ConnectionClosed._cbSocketClosed(this, s);
		}
	}

	/**
	 * Dispose of the TCPListener. Releases nothing; the open channels are
	 * closed when the listener thread terminates.
	 * 
	 * @see {@link CTcpListener#Terminate()}
	 */
	public final void Dispose() {

	}
}
