package leica.disto.api.Communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import leica.disto.api.AsyncSubsystem.ThreadWork;
import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

import tangible.RefObject;

/**
 * Class for UDP Listeners
 */
public class CUdpListener extends ThreadWork implements IListener
{
    /**
     * public event for calling the DataReceivedHandler
     */
    public DataRecvHandler DataRecv;

    // ports for this listener
    private int[] _Ports;

    // flag for waiting for a response
    private boolean _WaitForResponse;

    // list of managed sockets
    private List<DatagramSocket> _Sockets;

    // server or client side
    private boolean _Server;

    // logger
    private ILog _Logger;

    // true if this instance has been disposed
    private boolean _Disposed = false;

    // acknowledge byte
    private static final char ACK = 'a';

    // kill byte
    private static final char KILL = 'k';
	
    // IP Address for this listener
    private String _IPAddress;

    /**
     * Resolves the IP address of this listener
     * @param index unused
     */
    public final InetAddress RemoteEndPoint(int index) throws UnknownHostException
    {
        // Resolved again on every call, and the index argument is ignored.
        return InetAddress.getByName(_IPAddress);
    }
	
    /** 
     * Gets the ports of this listener
     */
    public final int[] getPorts()
    {
        return _Ports;
    }

    // data sent delegate and event
    private DataSendHandler _DataSendEvent;
    public DataSendHandler DataSend;

    // data received delegate and event
    private DataRecvHandler _DataReceivedEvent;

    /** 
     * Constructor creates a new UdpListener class
     * @param server is the listener server or client side
     * @param threadName name of the thread
     * @param ports ports for the listener
     * @param loggerStr name of the logger
     */
    private CUdpListener(boolean server, String threadName, final int[] ports, String loggerStr)
    {
        super(threadName);
        this._Logger = LogManager.GetLogger(loggerStr);
        this._Server = server;
        this._Ports = ports;
        this._Sockets = new ArrayList<DatagramSocket>();
    }

    /** 
     * Returns the key (address string) identifying a socket
     * @param socket the socket
     */
    private String Key(DatagramSocket socket) {
    	InetAddress address = socket.isConnected() ? socket.getInetAddress() : socket.getLocalAddress();
    	return address.toString(); 
    }

    /** 
     * Creates a client side UdpListener with a loopback socket on the internal client port
     * and a socket on an auto assigned port.
     * @param threadName name of the thread
     * @param ipAddress IP address of the remote side
     * @param ports ports for the listener
     * @param loggerStr name of the logger
     */
    public CUdpListener (String threadName, String ipAddress, final int[] ports, String loggerStr)
    {
        // Listen() relies on this order: socket 0 is the loopback control socket and socket 1 is
        // the auto-assigned data socket.
        this(false, threadName, ports, loggerStr);
        _IPAddress = ipAddress;
        _WaitForResponse = false;
        try {
			AddUdpSocket(InetAddress.getByName(Constants.LOOPBACK_INTERFACE), GetInternalClientPort());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        try {
			// Port 0 lets the system pick a free port.
			AddUdpSocket(InetAddress.getByName("0.0.0.0"), 0);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    }

    private int GetInternalClientPort() {
    	return GetInternalPort() + 1;
    }
    
    private int GetInternalServerPort() {
    	return GetInternalPort();
    }
    
    /**
     * The internal port is the largest configured port, or -1 when there are no ports. For
     * example, {5000, 5001} gives server port 5001 and client port 5002.
     */
    private int GetInternalPort() {
    	int internalPort = -1;
    	for(int i = 0; i < _Ports.length; i++) {
    		int port = _Ports[i];
    		internalPort = Math.max(internalPort, port);
    	}
    	return internalPort;
    }
    
    /** 
     * Creates a server side UdpListener with loopback sockets on the given ports.
     * @param threadName name of the thread
     * @param ports ports for the listener
     * @param loggerName name of the logger
     */
    public CUdpListener (String threadName, final int[] ports, String loggerName)
    {
        this(true, threadName, ports, loggerName);
        _IPAddress = "";
        if (Constants.LOOPBACK_INTERFACE == null)
        {
            throw new CExceptionCommunication();
        }

        // add the first listening socket
        try {
			// Sockets are appended in binding order, so the first configured port comes first in
			// _Sockets.
			AddUdpSocket(InetAddress.getByName(Constants.LOOPBACK_INTERFACE), _Ports[0]);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        for (int i=1; i<_Ports.length; i++) {
        	final int port = _Ports[i];
        	try {
    			AddUdpSocket(InetAddress.getByName(Constants.LOOPBACK_INTERFACE), port);
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    		}
        }
    }

    /** 
     * Adds a new socket to the list of sockets
     * @param interfaceAddress address of the NIC
     * @param port port number on which the socket is listening
     */
    private void AddUdpSocket (InetAddress interfaceAddress, int port)
    {
    	// The index of a socket in _Sockets is set by the order of these calls.
    	DatagramSocket socket = BindUdpSocket(interfaceAddress, port);
        _Sockets.add (socket);
    }

    /** 
     * Creates a new socket and binds it to a NIC
     * @param interfaceAddress address of the NIC
     * @param port port number on which the socket is listening
     */
    private DatagramSocket BindUdpSocket(InetAddress interfaceAddress, int port)
    {
        DatagramSocket socket = null;
        try {
			// If binding fails the exception is printed and a communication exception is thrown.
			socket = new DatagramSocket(port, interfaceAddress);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CExceptionCommunication();
		} // if port is 0, auto assigned port will be used!
		_Logger.Info("bind Udp socket to: " + Key(socket));

        return socket;
    }

    /*
     * Checks whether a socket with the given key exists and is connected
     * @param key key of the requested DatagramSocket
     */
	@Override
	public final boolean HasConnection(String key)
    {
        // Lookups lock on this instance and match a socket by its Key() string.
        synchronized(this)
        {
            for (DatagramSocket socket : _Sockets)
            {
                if (Key(socket).equals(key))
                {
                    boolean isconnected = socket.isConnected();
                    if (!isconnected)
                    {
                        _Logger.Warn(String.format("CUdpListener contains a *not* connected socket for %1$s", key));
                    }

                    return isconnected;
                }
            }

            return false;
        }
    }

	/**
	 * Returns the first socket whose key matches, or null if none does.
	 */
	@Override
	public final DatagramSocket GetConnection(String key)
    {
        synchronized(this)
        {
            for (DatagramSocket socket : _Sockets)
            {
                if (this.Key(socket).equals(key))
                {
                    return socket;
                }
            }

            return null;
        }
    }

	/**
	 * Claiming does not lock or remove anything; it is the same lookup as GetConnection.
	 */
	@Override
	public final DatagramSocket ClaimConnection(String key) {
		return GetConnection(key);
	}

	/**
	 * Does nothing; sockets stay in _Sockets until _Cleanup().
	 */
	@Override
	public final void ReleaseConnection(String key) {
	}

	/**
	 * Does nothing; sockets are only removed in _Cleanup().
	 */
	@Override
	public final void RemoveConnection(String key) {
	}
	
    /*
     * Handles the readable sockets and then the writable sockets once,
     * notifying the DataReceivedHandler and the DataSendHandler
     */
	@Override
	public final boolean Listen()
    {
        // Read and write sets are rebuilt on each pass from the current mode and wait flag.
        ArrayList<DatagramSocket> read = new ArrayList<DatagramSocket>();
        ArrayList<DatagramSocket> write = new ArrayList<DatagramSocket>();

        boolean abort = false;
        // sockets used for server
        if (_Server)
        {
            for (DatagramSocket socket : _Sockets) {
                read.add(socket);
            }
        }
        // sockets used for client
        else
        {
            // The client always reads its loopback socket. Its data socket is written until a
            // reply is awaited, and then it is read instead.
            read.add(_Sockets.get(0));
            if (!_WaitForResponse)
            {
                write.add(_Sockets.get(1));
            }
            else
            {
                read.add(_Sockets.get(1));
            }
        }

        // Receiving data
        for (int i=0; i<read.size(); i++) {
        	DatagramSocket socket = read.get(i);
            try {
				// Results are OR-ed, so a true from any socket ends the thread loop. An
				// IOException is printed and does not abort.
				abort |= this._HandleReadableSocket(socket);		
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        // Sending data
        for (int i=0; i<write.size(); i++) {
        	DatagramSocket socket = write.get(i);
            // The send handler's result becomes the wait flag. True means the next pass reads
            // socket 1 instead of writing to it.
            _WaitForResponse = this._HandleWritableSocket(socket);
        }
        return abort;
    }


    /*
     * Handles the sending process
     * @param server the socket where the data shall be send
     */
    private boolean _HandleWritableSocket (DatagramSocket socket)
    {
        // With no send handler, true is returned, so the client switches to waiting for a
        // response.
        if (this.DataSend != null)
        {
            return this.DataSend.invoke(this, socket);
        }

        return true;
    }

    /*
     * Handles the receiving process
     * @param server the socket where the data has been received
     */
    private boolean _HandleReadableSocket (DatagramSocket socket) throws IOException
    {
        boolean abort = false;
        // A socket on the loopback address is the control channel. It takes a 2-byte message and
        // answers with ACK followed by CR.
        if (socket.getLocalAddress().equals(InetAddress.getByName(Constants.LOOPBACK_INTERFACE)))
        {
            byte []data = new byte[2];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            socket.receive(packet);
            abort = data[0] == KILL;
            // answer with an acknowledge
            byte []temp = new byte[2];
            temp[0] = (int)ACK;
            temp[1] = (int)Constants.TERM_CR;
            DatagramPacket temppacket = new DatagramPacket(temp, temp.length, packet.getAddress(), packet.getPort());
            socket.send(temppacket);
        }
        else 
        {
        	// Data on any other socket goes to the receive handler, whose result decides whether
        	// listening stops.
        	if (DataRecv != null)
        	{
        		abort = DataRecv.OnDataReceived(this, socket);
        	}		
            // restore waiting for receive
            _WaitForResponse = false;
        }
        return abort;
    }

    /*
     * Terminate the thread for the listener by sending some bytes over a temporary socket (port 0)
     */
	@Override
	public void Terminate() {
		// Stopping uses a temporary socket on an auto-assigned port to send KILL, CR and then
		// waits for the 2-byte acknowledge.
		DatagramSocket localSocket = null;
		try {
			localSocket = BindUdpSocket(InetAddress.getByName("0.0.0.0"), 0);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		InetAddress loopback = null;
		try {
			loopback = InetAddress.getByName(Constants.LOOPBACK_INTERFACE);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
	    // send some termination bytes
	    byte []killBuffer = new byte[]
	        { 
	            KILL, Constants.TERM_CR
	        };
	    
	    byte []ackbuffer = new byte[2];

	    try {
			int controlPort = _Server ? GetInternalServerPort() : GetInternalClientPort();
			localSocket.send(new DatagramPacket(killBuffer, killBuffer.length, loopback, controlPort));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    try {
			// receive() blocks until the acknowledge arrives.
			localSocket.receive(new DatagramPacket(ackbuffer, ackbuffer.length));
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	    // The temporary socket is closed only after the thread has been terminated.
	    super.Terminate();
	    // close the temporary socket
	    _DisposeSocket(new RefObject<DatagramSocket>(localSocket));
	}

    /*
     * Terminates the underlying thread
     */
    public final void Join()
    {
        // Joining only terminates the underlying thread; it sends no kill message.
        super.Terminate();
    }

    /*
     * Workload of the thread: calls Listen() until it returns true
     */
    protected void ThreadMain()
    {
    	// Same loop as run(). Sockets are closed only after Listen() has returned true.
    	boolean abort = false;
    	while(!abort) {
    		abort = this.Listen();
    	}
    	_Logger.Info("UdpListener terminates");
        _Cleanup();
    }
    
    /**
     * Thread entry point: calls Listen() until it returns true
     */
	@Override
	public void run() {
    	boolean abort = false;
    	while(!abort) {
    		abort = this.Listen();
    	}
    	_Logger.Info("UdpListener terminates");
        _Cleanup();
	}

    /*
     * Marks this instance as disposed
     */
    public final void Dispose() 
    {
        this.Dispose(true);
    }

    /**
     * Only sets the flag, and repeated calls change nothing. Sockets are closed by _Cleanup(), not
     * here.
     */
    private void Dispose(boolean disposing)
    {
        if (!_Disposed)
        {
            _Disposed = true;
        }
    }

    private void _Cleanup()
    {
        // clean up all sockets
        for (DatagramSocket socket : _Sockets) 
        {
        	RefObject<DatagramSocket> socketRef = new RefObject<DatagramSocket>(socket);
            _DisposeSocket(socketRef);
        }
        // Clearing after closing means the list no longer holds closed sockets.
        _Sockets.clear();
    }

    private void _DisposeSocket (RefObject<DatagramSocket> socket)
    {
        // A null reference is skipped, so disposing twice is harmless.
        if (socket.argValue != null)
        {
            _CloseSocket(socket);
        }
    }

    private void _CloseSocket (RefObject<DatagramSocket> socket)
    {
        socket.argValue.close();
        // The reference is nulled so a later dispose sees nothing to close.
        socket.argValue = null;
    }
}
