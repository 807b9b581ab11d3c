package leica.disto.api.Communication;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import leica.disto.api.AsyncSubsystem.ThreadWork;
import leica.disto.api.Configuration.SystemSettings;
import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

import tangible.RefObject;

/**
 * Runs its polling loop on the thread started through ThreadWork, with run delegating to
 * ThreadMain.
 */
public class CConnectionMonitor extends ThreadWork implements IListener
{
	/**
	 * Local port of the loopback control server; it stays -1 until _CreateServerSocket binds it.
	 */
	private int internalPort = -1;

	/**
	 * First byte of an internal command, always followed by byte 13; WAKEUP only ends the current
	 * poll so the next _Listen rebuilds its snapshot, while TERMINATE makes _Listen return true.
	 */
	private static final char WAKEUP = 'w';
	private static final char TERMINATE = 't';

	/**
	 * Callbacks invoked on the monitor thread: DataRecv when a monitored socket has bytes
	 * available, SocketClosed from _NotifySocketClosed just before the socket is dropped from the
	 * list.
	 */
	public DataRecvHandler DataRecv;
	public SocketClosedHandler SocketClosed;

	/**
	 * Client side of the control channel, created lazily by _Signal and guarded by _ThisLock.
	 */
	private Socket _InternalClientEndPoint;
	private ServerSocket _InternalServerChannel;
	/**
	 * Server side of the control channel, accepted once by the monitor thread and included in
	 * every poll.
	 */
	private Socket _InternalServerEndPoint;
	private CConnector _Connector;
	/**
	 * Sockets being watched; each access locks on the list itself, and entries are cast to Socket
	 * when matched by key.
	 */
	private ArrayList<Object> _MonitoredConnections;
	private boolean _Disposed = false;
	/**
	 * Guards _InternalClientEndPoint and is also the object the poll loop waits on for its 200 ms
	 * pause.
	 */
	private final Object _ThisLock = new Object();
	private ILog _Logger;

	public CConnectionMonitor(CConnector connector, String name)
	{
		super(name);
		this._Connector = connector;

		_Logger = LogManager.GetLogger("Communication");

        // Binding here makes internalPort known before any _Signal call connects to it; if the
        // address cannot be resolved, the error is logged and the channel stays null.
        try {
		this._CreateInternalServerChannel(InetAddress.getByName("127.0.0.1"), this._GetInternalPort());
        }
        catch (UnknownHostException unknownHost)
        {
            LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(unknownHost));
        }
        _MonitoredConnections = new ArrayList<Object>();

	}

	/**
	 * Builds an array parallel to the monitored list, so index i holds the remote port of entry i
	 * and non-Socket entries leave 0, e.g. [socket on port 5000, other object] yields [5000, 0].
	 */
	public final int[] getPorts()
	{
		synchronized (this._MonitoredConnections)
		{
			int[] ports = new int[this._MonitoredConnections.size()];
			for (int i = 0; i < this._MonitoredConnections.size(); i++)
			{
				Object connection = this._MonitoredConnections.get(i);
				if (connection instanceof Socket)
				{
					Socket socket = (Socket) connection;
					socket.getInetAddress();
					ports[i] = socket.getPort();

				}
			}
			return ports;
		}
	}

	public final void Dispose()
	{
		this._Dispose(true);
	}

	/**
	 * Returns true only when a socket with a matching key is found and reports connected; a
	 * matching but unconnected socket logs a warning and yields false, and the search stops at the
	 * first match.
	 */
	public final boolean HasConnection(String key)
	{
		synchronized (this._MonitoredConnections)
		{
		    boolean ret = false;
			for (Object connection : this._MonitoredConnections)
			{
				if (key.equals(CTcpListener.Key((Socket)(connection))))
				{
					ret =  ((Socket)connection).isConnected();
					if (!ret)
					{
						this._Logger.Warn(String.format("CConnectionMonitor contains a *not* connected socket for %1$s", key));
					}
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Returns the first monitored entry whose key matches, or null when none does.
	 */
	public final Object GetConnection(String key)
	{
		synchronized (this._MonitoredConnections)
		{
			for (Object connection : this._MonitoredConnections)
			{
				if (key.equals(CTcpListener.Key((Socket)(connection))))
				{
					return connection;
				}
			}
			return null;
		}
	}

	/**
	 * Runs a single _Listen pass on the caller's thread, wrapping I/O errors in RuntimeException,
	 * and reports whether a terminate command was handled.
	 */
	public final boolean Listen()
	{
		boolean listen = false;
		try
		{
			listen = this._Listen();
		}
		catch (java.io.IOException exception)
		{
			throw new RuntimeException(exception);
		}

		return listen;
	}

	/**
	 * The search runs under the list lock, but Suspend is called after the lock is released, so
	 * the list is not held while waiting for the acknowledgement.
	 */
	public final void RemoveConnection(String key)
	{
		Object found = null;
		synchronized (this._MonitoredConnections)
		{
			for (Object connection : this._MonitoredConnections)
			{
				if (key.equals(CTcpListener.Key((Socket)(connection))))
				{
					found = connection;
					break;
				}
			}
		}
		if (found != null)
		{
			this.Suspend(found);
		}
	}

	/**
	 * Looks the connection up through the connector only; the monitored list is left unchanged.
	 */
	public final Object ClaimConnection(String key)
	{
		this._Logger.Debug(String.format("claiming connection %1$s", key));
		Object connection = this._Connector.GetConnection(key);
		this._Logger.Debug(String.format("connection %1$s claimed", key));
		return connection;
	}

	/**
	 * Puts the connector's connection for the key back into the monitored list and wakes the
	 * thread so the next poll includes it.
	 */
	public final void ReleaseConnection(String key)
	{
		this._Logger.Debug(String.format("releasing connection %1$s", key));
		this.Resume(this._Connector.GetConnection(key));
		this._Logger.Debug(String.format("connection %1$s released", key));
	}

	/**
	 * Inserts at index 0 without locking; its only caller, Start, already holds the list lock.
	 */
	private void _AddConnections(ArrayList<Object>connections)
	{
		for (Object connection : connections)
		{
			this._MonitoredConnections.add(0, connection);
		}
	}

	/**
	 * Removes each given connection that is present; connections not in the list are ignored.
	 */
	private void _RemoveConnections(ArrayList<Object>connections)
	{
		synchronized (this._MonitoredConnections)
		{
			for (Object connection : connections)
			{
				if (this._MonitoredConnections.contains(connection))
				{
					this._MonitoredConnections.remove(connection);
				}
			}
		}
	}

	/**
	 * Adding before signalling matters: the wake-up ends the current poll, and the next _Listen
	 * snapshot then contains the new socket.
	 */
	public final void Resume(Object connection)
	{
		this._AddSocket(connection);
		this._Signal((byte)WAKEUP);
	}

	private void _AddSocket(Object connection)
	{
		synchronized (this._MonitoredConnections)
		{
			// Duplicates are skipped, so resuming a connection that is already monitored only
			// causes the wake-up.
			if (!this._MonitoredConnections.contains(connection))
			{
				this._MonitoredConnections.add(connection);
			}
		}
	}

	/**
	 * Removal happens first so the snapshot taken after the wake-up no longer includes the socket.
	 */
	public final void Suspend(Object connection)
	{
		this._RemoveSocket(connection);
		this._Signal((byte)WAKEUP);
	}

	/**
	 * The client socket is created under _ThisLock so concurrent callers share one; the write and
	 * acknowledgement read then run while holding the socket's own monitor, so two signals cannot
	 * interleave their bytes or take each other's acknowledgement.
	 */
	private void _Signal(byte value)
	{
		Socket socket = null;

		synchronized (this._ThisLock)
		{
			if (this._InternalClientEndPoint == null)
			{
				try
				{
					this._InternalClientEndPoint = this._CreateClientSocket(InetAddress.getByName("127.0.0.1"), this._GetInternalPort());
				}
				catch (UnknownHostException e)
				{
					LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
				}
			}
			socket = this._InternalClientEndPoint;
		}

		synchronized (socket)
		{
			this._SendInternal(socket, value);
		}
	}

	private void _RemoveSocket(Object connection)
	{
		synchronized (this._MonitoredConnections)
		{
			if (this._MonitoredConnections.contains(connection))
			{
				this._MonitoredConnections.remove(connection);
			}
		}
	}

	/**
	 * Connections are added and the thread started while the list lock is held, so the thread's
	 * first snapshot cannot be taken before they are in the list.
	 */
	public void Start()
	{
		synchronized (this._MonitoredConnections)
		{
			this._AddConnections(this._Connector.GetConnections());
	        super.Start();
			this._Logger.Debug("connection monitor started with monitoring " + this._MonitoredConnections.size() + " connections");
		}
	}

	/**
	 * TERMINATE is sent and acknowledged before the client endpoint is closed, so the command is
	 * read before that socket goes away; super.Terminate runs only after the loop has been told to
	 * stop.
	 */
	public void Terminate()
	{
		this._RemoveConnections(this._Connector.GetConnections());

		this._Signal((byte)TERMINATE);
		synchronized (this._ThisLock)
		{

			this._DisposeSocket(this._InternalClientEndPoint, true);
			this._InternalClientEndPoint = null;
		}

		super.Terminate();
		this._Logger.Debug("connection monitor stopped");
	}

	private void _DisposeSocket(Socket endPoint, boolean throwIfDisposed)
	{
		if (endPoint != null)
		{
			if (throwIfDisposed)
			{
				endPoint.isBound();
			}
			try {
				endPoint.close();
			} catch (IOException e) {
				LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
			}
			this._Logger.Debug(String.format("closed socket %1$s with error-code: %2$s", "", ""));
		}
	}

	private void _SendInternal(Socket endPoint, byte value)
	{
		this._Logger.Info(String.format("Send internal %1$s signal %2$s", endPoint.getInetAddress(), (char)value));

		// The command frame is two bytes, the command character then 13, matching the read == 2
		// check in _HandleReadableClientSocket.
		byte[] buffer = new byte[2];
		buffer[0] = value;
		buffer[1] = 13;

		try {
			endPoint.getOutputStream().write(buffer);
		} catch (IOException e) {
			LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
		}

		// wait for the acknowledgement of the monitor thread
		buffer = new byte[10];

		// The read blocks until the monitor thread writes its single byte 13; up to 10 bytes are
		// accepted.
		try {
			endPoint.getInputStream().read(buffer);
		} catch (IOException e) {
			LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
		}
	}

	/**
	 * Repeats _Listen until one pass reports a terminate command, then closes the loopback server
	 * endpoint and channel.
	 */
	protected void ThreadMain()
	{
		boolean listen = false;

        try {
            do
            {
                listen = this._Listen();
            }
            while (listen == false);
        }
        catch (java.io.IOException exception)
        {
            throw new RuntimeException(exception);
        }

		this._Cleanup();
	}

	public void run()
	{
		ThreadMain();
	}

	/**
	 * Closes the accepted control socket and the server channel; the channel field is set to null
	 * through the RefObject, while the endpoint field keeps the closed socket.
	 */
	private void _Cleanup()
	{
		Socket endPoint = this._InternalServerEndPoint;
		this._DisposeSocket(endPoint, true);
		this._InternalServerEndPoint = endPoint;
		RefObject<ServerSocket> tempRef_channel = new RefObject<ServerSocket>( this._InternalServerChannel);
		this._DisposeSocket(tempRef_channel, true);
		this._InternalServerChannel = tempRef_channel.argValue;
	}

	/**
	 * An IOException while connecting becomes a RuntimeException thrown to the caller of _Signal.
	 */
	private Socket _CreateClientSocket(InetAddress address, int port)
	{
		Socket socket = null;

		try {
			socket = new Socket(address, port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this._Logger.Debug("connected socket to: " + socket.getInetAddress().toString());
		return socket;
	}

	/**
	 * Port 0 asks the system for any free port, and backlog 0 selects the ServerSocket default.
	 */
	private ServerSocket _CreateServerSocket(InetAddress address, int port)
	{
		ServerSocket socket = null;
		try {
			// bind to any free port; the chosen port becomes the internal port
			socket = new ServerSocket(0,0,address);
			socket.setReceiveBufferSize(5);
			this.internalPort = socket.getLocalPort();
		} catch (IOException e) {
			LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
		}

		this._Logger.Debug("listening socket on: " + socket.getInetAddress().toString());
		return socket;
	}

	/**
	 * Recreates the channel only when there is none or it is unbound, so repeated calls keep the
	 * existing port.
	 */
	private void _CreateInternalServerChannel(InetAddress address, int port)
	{
		if (this._InternalServerChannel == null || !this._InternalServerChannel.isBound())
		{
			this._InternalServerChannel = this._CreateServerSocket(address, port);
		}
	}

	private void _DisposeSocket(RefObject<ServerSocket> endPoint, boolean throwIfDisposed)
	{
		if (endPoint.argValue != null)
		{
			if (throwIfDisposed)
			{
				endPoint.argValue.isBound();
			}
			try {
				endPoint.argValue.close();
			} catch (IOException e) {
				LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
			}
			endPoint.argValue = null;
			this._Logger.Debug(String.format("closed socket %1$s with error-code: %2$s", "", ""));
		}
	}

	/**
	 * Returns the port recorded when the server channel was bound, or -1 before that.
	 */
	private int _GetInternalPort()
	{
		if (internalPort != -1)
		{
			return internalPort;
		}

		SystemSettings.getTcpCmdPort();
		return internalPort;
	}

	/**
	 * The remote address decides the role: a loopback peer is the control endpoint, anything else
	 * is a monitored connection. For control data, exactly two bytes form a command, and TERMINATE
	 * followed by 13 sets the result; any other length logs a warning, and in both cases one byte
	 * 13 is written back to release the waiting _Signal caller. For other sockets, available bytes
	 * go to DataRecv, and no available bytes counts as closed.
	 */
	private boolean _HandleReadableClientSocket(Socket endPoint) throws IOException
	{
		byte[] buffer;
		boolean terminate = false;
		InetAddress address = endPoint.getInetAddress();
		InputStream stream = endPoint.getInputStream();

		if (address.getHostAddress().equals("127.0.0.1"))
		{
			if (stream.available() > 0)
			{
				buffer = new byte[10];
				int read = stream.read(buffer);
				if (read > 0)
				{
					if (read == 2)
					{
						terminate = (buffer[0] == TERMINATE && buffer[1] == 13);
						if (buffer[0] == WAKEUP)
						{
							// a wake-up signal only ends the current wait
						}
					}
					else
					{
						this._Logger.Warn("unknown internal command received");
					}

					// acknowledge the internal command
					buffer = new byte[1];
					buffer[0] = 13;
					endPoint.getOutputStream().write(buffer);

				}
			}
			else
			{
				this._DisposeSocket(endPoint, false);
			}
		}
		else
		{
			if (stream.available() > 0)
			{
				if (this.DataRecv != null)
				{
					this.DataRecv.OnDataReceived(this, endPoint);
				}
			}
			else
			{
				this._NotifySocketClosed(endPoint);
			}
		}

		return terminate;
	}

	/**
	 * Returns true in every case, since a false handler result is replaced; the socket is removed
	 * from monitoring whether or not a handler is set.
	 */
	private boolean _NotifySocketClosed(Socket endPoint)
	{
		boolean notHandled = false;

		if (this.SocketClosed != null)
		{
			notHandled = this.SocketClosed._cbSocketClosed(this, endPoint);
		}

		this._RemoveSocket(endPoint);

		if (!notHandled)
		{
		    notHandled = true;
		}

		return notHandled;
	}

	/**
	 * The first pass blocks in accept until a _Signal call connects. The sockets checked are a
	 * copy taken once per call, so list changes are seen only after a command arrives and a new
	 * pass starts; the terminate results of all ready sockets are combined with OR.
	 */
	private boolean _Listen() throws IOException
	{

		boolean terminate = false;

		ArrayList<Object> all = new ArrayList<Object>();

		this._HandleReadableServerSocket(this._InternalServerChannel);

		if (this._InternalServerEndPoint != null)
		{
			all.add(this._InternalServerEndPoint);
		}

		synchronized (this._MonitoredConnections)
		{
			for (Object connection : this._MonitoredConnections)
			{
				all.add(connection);
			}
		}

		ArrayList<Object> rse = new ArrayList<Object>();

		// Loops until at least one socket reports available bytes, with no overall timeout.
		do
		{
			// poll the sockets every 200 ms until one of them has data
			try
			{
                final Object self = this._ThisLock;
                synchronized (self) {

                    this._ThisLock.wait(200);

                }
			}
			catch (InterruptedException e)
			{
				LogManager.GetLogger(this.getClass()).Error("",new RuntimeException(e));
			}

			for (Object connection : all)
			{
			    if (connection instanceof Socket)
			    {
			        if (((Socket)connection).getInputStream().available() > 0)
			        {
			            Log.e("DISTO","SOCKET IS LISTENING: " + connection );
			            rse.add(connection);
			        }
			    }
			}

		} while (rse.size() <= 0);

		for (int i = 0; i < rse.size(); i++)
		{
			Object socket = rse.get(i);
			if (socket  == this._InternalServerChannel)
			{
				this._HandleReadableServerSocket(this._InternalServerChannel);
			}
			else
			{
				terminate |= this._HandleReadableClientSocket((Socket)socket);
			}
		}
		return terminate;
	}


	private void _HandleReadableServerSocket(ServerSocket channel) throws IOException
	{
		InetAddress address = channel.getInetAddress();

		this._Logger.Info("accepted connection from: " + address.getHostAddress());

		if (address.getHostAddress().equals("127.0.0.1"))
		{
			if (_InternalServerEndPoint == null)
			{
				this._InternalServerEndPoint = channel.accept();
			}
		}
		else
		{
			this._Logger.Warn("not handling connection: " + address.getHostAddress());
			channel.close();
		}
	}

	/**
	 * _Disposed makes repeated calls do nothing. The monitored list is cleared and set to null, so
	 * no method that locks it may run after disposal.
	 */
	private void _Dispose(boolean disposing)
	{
		if (!this._Disposed)
		{
			if (disposing)
			{
				RefObject<Socket> tempRef__InternalClientEndPoint;
				synchronized (this._ThisLock)
				{
					if (this._InternalClientEndPoint != null)
					{
						tempRef__InternalClientEndPoint = new RefObject<Socket>(this._InternalClientEndPoint);
						this._DisposeSocket(tempRef__InternalClientEndPoint.argValue, false);
						this._InternalClientEndPoint = tempRef__InternalClientEndPoint.argValue;
					}
				}
				synchronized (this._MonitoredConnections)
				{
					this._MonitoredConnections.clear();
					this._MonitoredConnections = null;
				}
			}

			this._Disposed = true;
		}
	}
}
