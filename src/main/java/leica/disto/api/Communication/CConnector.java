package leica.disto.api.Communication;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.Configuration.SystemSettings;
import leica.disto.api.Logging.ILog;

/** 
  CConnector connection manager
  
*/
public class CConnector implements IConnectionManager, SocketClosedHandler, DataRecvHandler
{
	/**
	 * One lock guards the connection and claim maps and the pending async state. Every public
	 * method that touches them takes it.
	 */
	private final Object _Guard = new Object();
	
	private final ILog _Logger = leica.disto.api.Logging.LogManager.GetLogger("Communication");
	
	/** 
	 Event the clients could use to be notified a connection has been closed.
	*/
	public ConnectionClosedHandler ConnectionClosed;
	public ConnectionClosedHandler _ConnectionClosed;
	/** 
	 Event the clients could use to be notified that data has been received
	 on socket or port of the related connection.
	*/
	public DataReceivedHandler DataReceived;
	public DataReceivedHandler _DataReceived;
	
	/** 
	 Monitors if the client(s) have been closed, if data has been received
	 on socket or port and, if so, invoke the "ConnectionClosed" event and/or
	 "DataReceived". 
	*/
	public CConnectionMonitor _Monitor;
	
	/**
	 * This is set to a marker object while an async connect or disconnect is in progress.
	 * _cbDisconnected and the Abort methods require it to be non-null.
	 */
	private Object _AsyncResult = null;
	/**
	 * Only one async operation is tracked at a time. A new connect or disconnect overwrites
	 * whatever was pending.
	 */
	private SyncObject _SyncObjPending = null;
	
	//Connections - 1st entry=connectionName, 2nd entry=socket (Socket or DatagramSocket)
	private HashMap<String, Object> _Connections = new HashMap<String, Object>();
	//Claimed - 1st entry=connectionName, 2nd entry=isClaimed
	private HashMap<String, Boolean> _Claimed = new HashMap<String, Boolean>();
	
	private boolean _Disposed;
	
	//region Init
	
	/** 
	 Releases the resources
	*/
	public final void Dispose()
	{
		_Dispose(true);
	}

	//endregion
	
	//region IConnectionManager interface
	
	/** 
	 Do we have a connection? Note, that this is only a question about
	 the connection between this software project and the instrument. There
	 is no way to predict if the connection is established between
	 both, Instrument and Android device. 
	 
	 @param connectionName any convenient user name to store and 
	 get a connection.
	 @return true, if the connection is established. Otherwise false.
	*/
	@Override
	public final boolean HasConnection(String connectionName)
	{
		boolean hasConn = false;
		
		//only a connected Socket counts as a connection
		synchronized (_Guard)
		{
			// A DatagramSocket entry never counts as a connection, and it logs the warning too. An
			// unknown name returns false without a warning.
			if (_Connections.containsKey(connectionName))
			{
				Object conn = _Connections.get(connectionName);
				
				if(conn instanceof Socket)
				{
					hasConn = ((Socket) conn).isConnected();
				}
				
				if(!hasConn)
				{
					_Logger.Warn(String.format("CConnector contains a *not* connected socket for %1$s", connectionName));
				}
			}	
		}
		return hasConn;
	}
	
	/** 
	 Provides a typed connection like for example Socket with the port
	 assigned in the application.
	 
	 @param connectionName a convenient user name of the desired connection.
	 @return the connection to the connectionName
	*/
	@Override
	public final Object GetConnection(String connectionName)
	{
		synchronized (_Guard)
		{
		  Object res = (Object)null;
		  // An unknown name yields null.
		  if (_Connections.containsKey(connectionName))
		  {
			  res = _Connections.get(connectionName);
		  }
		  return res;
		}
	}
	
	/** 
	 Removes and closes the connection of the specified connection name.
	 
	 @param connectionName the name of the connection to close and remove.
	*/
	@Override
	public final void RemoveConnection(String connectionName)
	{
		synchronized (_Guard)
		{
		  if (_Connections.containsKey(connectionName))
		  {
			//unmonitor the socket before closing it
			if (this._Monitor != null)
			{
				// The monitor stops watching the connection before it is closed and removed.
				this._Monitor.RemoveConnection(connectionName);
			}
			//try to dispose
			this._RemoveConnection(connectionName, true);
		  }
		}
	}
	
	/**
	 Asynchronously removes and closes the connection with the specified
	 connection name.
	 
	 @param connectionName the name of the connection to close and remove.
	 @return an object of type SyncObject that indicates the completion of
	 the request respectively the thrown exception.
	*/
	public final SyncObject AsyncRemoveConnection(String connectionName)
	{
		SyncObject syncObj = new SyncObject();
		synchronized (_Guard)
		{
			if (_Connections.containsKey(connectionName))
			{
				// The end point is read while the socket is still open, for the log messages
				// below.
				Object connection = _Connections.get(connectionName);
				String endPoint;
				if(connection instanceof Socket)
					endPoint = ((Socket)connection).getInetAddress().toString();
				else
					endPoint = GetEndPointName(connection);
				
				//unmonitor the socket before closing it
				if (this._Monitor != null)
				{
					this._Monitor.RemoveConnection(connectionName);
				}
				try
				{
					//Close the socket and invoke _cbDisconnected
					_SyncObjPending = syncObj;
					
					try {
						if(connection instanceof Socket)
							((Socket) connection).close();
						else
							((DatagramSocket)connection).close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					_AsyncResult = new Object();
					// This runs synchronously on this thread; the nested lock on _Guard is
					// reentrant. It clears both pending fields, so syncObj is already completed
					// when it is returned.
					_cbDisconnected(connectionName);
					_Logger.Debug(String.format("begin of async disconnect %1$s of %2$s", connectionName, endPoint));
				}
				catch (RuntimeException e)
				{
					this._Logger.Error(String.format("begin of async disconnect %1$s of %2$s failed", connectionName, endPoint), e);
					_SyncObjPending = null;
					_AsyncResult = null;
					//try to dispose
					this._RemoveConnection(connectionName, false);
					syncObj.AttachException(e);
				}
			}
		}
		return syncObj;
	}
	
	//Removes and Disposes the connection with the specified connection name.
	private void _RemoveConnection(String connectionName, boolean forceClose)
	{
	  // The finally block drops the name from both maps even if disposing the socket throws.
	  if (_Connections.containsKey(connectionName))
	  {
		try
		{
		  Object connection = _Connections.get(connectionName);
		  if (this._Monitor != null)
		  {
			// The monitor is suspended for this socket before it is disposed.
			this._Monitor.Suspend(connection);
		  }
		  
		  _DisposeSocket(connection, forceClose);
		  
		}
	    
	    finally
	    {
	      _Connections.remove(connectionName);
	      _Claimed.remove(connectionName);
	    }
	  }
	}

	
	/** 
	 Creates a typed connection (TCP client or bound UDP socket) to the related port.
	 
	 @param connectionName user name to store the connection 
	 @param endPoint DNS id or IP address of the server 
	 @param port port to connect to
	 @param tcpNotUdp if true then TCP connection otherwise UDP connection
	 @return an object of type SyncObject that indicates the completion of
	 the request respectively the thrown exception. Note: the result of the
	 async connection can be retrieved by calling GetConnection(connectionName)
	*/
	public final SyncObject CreateConnection(String connectionName, String endPoint, int port, boolean tcpNotUdp)
	{
		SyncObject syncObj = new SyncObject();
		_Logger.Info("Create connection to " + endPoint);
	  synchronized (_Guard)
	  {
		  try
		  {
		    Object socket = (Object)null;
		    if (tcpNotUdp)
		    {
				try {
					// This constructor connects immediately and blocks while _Guard is held.
					socket = new Socket(endPoint, port);
					//in ms - set read ( /InputStream.read(byte[], int, int)) timeout
				    ((Socket)socket).setSoTimeout(SystemSettings.Ld5PlusMeasurePolarTimeout());
			    } catch (IOException e) {
					// Checked exceptions are wrapped so the RuntimeException handler below can log
					// them, clean up and attach them to syncObj.
					throw new RuntimeException(e);
				}
		    }
		    else
		    {
		      //create a UDP socket bound to the given local address and port
		      try {
		    	  // This binds a local UDP socket to endPoint:port; it does not connect to a
		    	  // remote peer.
		    	  socket = new DatagramSocket(port, InetAddress.getByName(endPoint));
			  } catch (SocketException e) {
				throw new RuntimeException(e);
			  } catch (UnknownHostException e) {
				  throw new RuntimeException(e);
			  }		      
		    }
		
		    // 131072 bytes is 128 KiB. SetRecvBufferSize only logs and does not apply it.
		    SetRecvBufferSize(socket, 131072);
		    
		    // The entry must exist before _cbConnected, which looks the connection up by name.
		    this._Connections.put(connectionName, socket);
		    
		    //initialize claims
		    _Claimed.put(connectionName, false);
		
			 _SyncObjPending = syncObj;
			 _AsyncResult = new Object();
			 _Logger.Debug(String.format("begin of async connect to %1$s port %2$s", endPoint, port));
			 
			 // The connect completes synchronously, so the returned syncObj is already signaled or
			 // carries an exception.
			 _cbConnected(connectionName);
		  }
		  catch(RuntimeException ex)
		  {
			  Log.e("ERROR", "ERROR " + ex.getMessage());
			  _Logger.Error(String.format("failed to async connect to %1$s port %2$s", endPoint, port), ex);
			  _SyncObjPending = null;
			  _AsyncResult = null;
			  //try to dispose
			  _RemoveConnection(connectionName, false);
			  syncObj.AttachException(ex);
		  }
	  }
	  return syncObj;
	}
	
	/**
	 Logs the recv buffer size of the socket; the buffer size is not changed.
	 
	 @param socket the socket of the connection
	 @param recvBufferSize the requested recv buffer size (not applied)
	 */
	private void SetRecvBufferSize(Object socket, int recvBufferSize)
	{
		int bufferSize;
		
		// The logged size is always 0.
		bufferSize = 0;
		
		_Logger.Debug(String.format("TCP recv buffer size=%1$s", bufferSize));
	}
	
	/** 
	 Enables keep alive for the socket under *connectionName*,
	 if this connection does exist.
	 
	 @param connectionName name of the TCP connection.
	 @param keepAliveTime keep alive time (not applied)
	 @param keepAliveInterval keep alive interval (not applied)
	*/
	public final void EnableKeepAlive(String connectionName, int keepAliveTime, int keepAliveInterval)
	{
		synchronized (_Guard)
		{
		  if (_Connections.containsKey(connectionName))
		  {
			// The name must refer to a TCP connection. A DatagramSocket entry makes this cast
			// throw ClassCastException.
			Socket socket = (Socket)_Connections.get(connectionName);
		    SetTcpKeepAlive(socket, keepAliveTime, keepAliveInterval);
		  }
		}
	}
	
	/**
	 Enables KeepAlive on *socket*.
	 
	 @param socket the socket to enable KeepAlive on
	 @param keepAliveTime keep alive time (not applied)
	 @param keepAliveInterval keep alive interval (not applied)
	 */
	private void SetTcpKeepAlive(Socket socket, int keepAliveTime, int keepAliveInterval)
	{
		try
		{
		  try {
			// Only SO_KEEPALIVE is set. Time and interval are logged nowhere and not applied.
			socket.setKeepAlive(true);
		  } catch (SocketException e) {
			e.printStackTrace();
		  }
		  _Logger.Info(String.format("enabled KeepAlive on %1$s", socket.getInetAddress()));
		}
		catch (RuntimeException ex)
		{
		  _Logger.Error(String.format("failed to enable KeepAlive on socket %1$s", socket.getInetAddress()), ex);
		}
	}

	/** 
	 Aborts a pending asynchronous connect.
	 
	 @param connectionName the name of the connection
	 @return True if a successful abort was done. False, if this
	 connection is already closed.
	*/
	public final boolean AbortConnect(String connectionName)
	{
		boolean ret = false;
		synchronized (_Guard)
		{
			// Both pending fields are cleared before CreateConnection and a successful
			// AsyncRemoveConnection return, so this normally returns false.
			if (_SyncObjPending != null && _AsyncResult != null && _Connections.containsKey(connectionName))
			{
				ret = true;
				try
				{
					String unconnected_socket = "unconnected socket";
					_Logger.Debug(String.format("try to abort async connect %1$s of %2$s", connectionName, unconnected_socket));
					//Try to dispose
					_RemoveConnection(connectionName, false);
					_Logger.Debug(String.format("abort async connect %1$s of %2$s succeeded", connectionName, unconnected_socket));
					_SyncObjPending.SignalCompletion();
				}
				catch (RuntimeException ex)
				{
					String unconnected_socket = "unconnected socket";
					_Logger.Error(String.format("abort async connect %1$s of %2$s failed", connectionName, unconnected_socket), ex);
					//try to dispose
					_RemoveConnection(connectionName, false);
					_SyncObjPending.AttachException(ex);
				}
				finally
				{
					_SyncObjPending = null;
					_AsyncResult = null;
				}
			}
			else
				ret = false;
		}
		return ret;
	}
	
	/** 
	 Aborts a pending asynchronous disconnect.
	 
	 @param connectionName the name of the connection
	 @return True if a successful abort was done. False, if this
	 connection is already closed.
	*/
	public final boolean AbortDisconnect(String connectionName)
	{
		boolean ret = false;
		synchronized (_Guard)
		{
		  if (_SyncObjPending != null && _AsyncResult != null && _Connections.containsKey(connectionName))
		  {
	        ret = true;
			//get the remote socket address before disposing the connection
			String remoteDeviceName = GetEndPointName(_Connections.get(connectionName));
			try
			{
				_Logger.Debug(String.format("try to abort async disconnect of %1$s from %2$s", connectionName, remoteDeviceName));
				//Try to dispose
				_RemoveConnection(connectionName, false);
				_Logger.Debug(String.format("abort async disconnect of %1$s from %2$s succeeded", connectionName, remoteDeviceName));
				_SyncObjPending.SignalCompletion();
			}
			catch(RuntimeException ex)
			{
				_Logger.Error(String.format("abort async disconnect of %1$s from %2$s failed", connectionName, remoteDeviceName), ex);
				//try to dispose
				_RemoveConnection(connectionName, false);
				_SyncObjPending.AttachException(ex);
			}
			finally
			{
				_SyncObjPending = null;
				_AsyncResult = null;
			}
		  }
		  else
			ret = false;
		}
	    return ret;
	}
	
	/**
	 Returns the properly connected or disconnected end point name of the
	 connection.
	 
	 @param connection a Socket or DatagramSocket
	 @return the remote address if connected, otherwise the local address
	 marked as not connected
	 */
	private String GetEndPointName(Object connection)
	{
		String endPoint;
		// A connected socket reports its remote address; otherwise its local address is shown with
		// "- not connected".
		if(connection instanceof Socket)
		{
			if(((Socket)connection).isConnected())
				endPoint = ((Socket)connection).getInetAddress().toString();
			else
				endPoint = String.format("%1$s - not connected", ((Socket)connection).getLocalAddress());
		}
		else
		{
			if(((DatagramSocket)connection).isConnected())
				endPoint = ((DatagramSocket)connection).getInetAddress().toString();
			else
				endPoint = String.format("%1$s - not connected", ((DatagramSocket)connection).getLocalAddress());
		}
		
		return endPoint;
	}
	
	//endregion
	
	//region Monitoring
	
	/** 
	 Starts a background process that observes the state of the socket.
	*/
	public final void MonitorConnections()
	{
	  // Calling this again while a monitor exists does nothing.
	  if (!getIsMonitoring())
	  {
	    _Monitor = new CConnectionMonitor(this, "Leica.Disto.Api.Communication.CConnector.CConnectionMonitor");
	    _Monitor.SocketClosed = this;
	    _Monitor.DataRecv = this;
	    _Monitor.Start();
	  }
	}
	
	/** 
	 Terminates the currently running background process for monitoring the
	 socket. 
	*/
	public final void UnmonitorConnections()
	{
	  if (getIsMonitoring())
	  {
	    // The monitor is stopped before its handlers are detached, so no callback reaches this
	    // object after it is disposed.
	    _Monitor.Terminate();
	    _Monitor.SocketClosed = null;
	    _Monitor.DataRecv = null;
	    _Monitor.Dispose();
	    _Monitor = null;
	  }
	}
	
	/** 
	 Gets a value indicating whether the socket is being monitored.
	 
	 @return true if the socket is being monitored.
	*/
	public final boolean getIsMonitoring()
	{
	 return _Monitor != null;
	}
	
	//endregion
	
	//region IConnectionManager
	
	/** 
	 Claims the connection with the given name.
	 
	 @param connectionName the name of the connection
	 @return the port object.
	*/
	@Override
	public final Object ClaimConnection(String connectionName)
	{
		// The lookup happens outside the guard. The claim is recorded even for an unknown name, in
		// which case null is returned.
		Object conn = this.GetConnection(connectionName);
		
		synchronized (_Guard)
		{
			//claim the connection
			_Claimed.put(connectionName, true);
			if (_Monitor != null)
			{
				_Monitor.ClaimConnection(connectionName);
			}
		}
		return conn;
	}
	
	/** 
	 Releases the claim on the connection with the given name.
	 
	 @param connectionName the name of the connection
	*/
	@Override
	public final void ReleaseConnection(String connectionName)
	{
		// The monitor is woken outside _Guard: it waits for the monitor thread's ack, and that
		// thread takes _Guard when it handles data that came in first.
		CConnectionMonitor monitor = _Monitor;
		if (monitor != null)
		{
			monitor.ReleaseConnection(connectionName);
		}
		synchronized (_Guard)
		{
			// Releasing an unknown name still adds it to the claim map as false.
			_Claimed.put(connectionName, false);
		}
	}
	
	/** 
	 Get all currently open connections
	 
	 @return List of all currently open connections.
	*/
	public final ArrayList<Object> GetConnections()
	{
		ArrayList<Object> lst = new ArrayList<Object>();
	
		synchronized (_Guard)
		{
			// The values are copied under the lock, so callers get a snapshot that later changes
			// do not affect.
			Iterator<Object> it = _Connections.values().iterator();
			
		  while (it.hasNext())
		  {
			  lst.add(it.next());
		  }
		}
		return lst;
	}

	//endregion
	
	 //region Private Methods
	/** 
	 Completes a pending connect of the given connection.
	 
	 @param connectionName the name of the connection
	*/
	private void _cbConnected(String connectionName)
	{
	  synchronized (_Guard)
	  {
	    // This only signals when an async connect is pending for an existing entry.
	    if (_SyncObjPending != null && _Connections.containsKey(connectionName))
	    {
	      Object connection = _Connections.get(connectionName);
		  String remoteDeviceName;
		  if(connection instanceof Socket)
			  remoteDeviceName = ((Socket)connection).getInetAddress().toString();
		  else
			  remoteDeviceName = GetEndPointName(connection);
	      try
	      {
	        _Logger.Debug(String.format("try to end async connect %1$s", connectionName));
		 
	        _Logger.Debug(String.format("end async connect %1$s of %2$s succeeded", connectionName, remoteDeviceName));
	        _SyncObjPending.SignalCompletion();
	      }
	      catch (RuntimeException ex)
	      {
	    	  _Logger.Error(String.format("end async connect %1$s of %2$s failed", connectionName, remoteDeviceName), ex);
	          //try to dispose
	          _RemoveConnection(connectionName, false);
	          _SyncObjPending.AttachException(ex);
	      }
	      finally
	      {
	        _SyncObjPending = null;
	        _AsyncResult = null;
	      }
	    }
	  }
	}
	
	/** 
	 Called when the socket is to enter disconnected state
	 
	 @param connectionName the name of the connection
	*/
	private void _cbDisconnected(String connectionName)
	{
	  synchronized (_Guard)
	  {
	    if (_SyncObjPending != null && _AsyncResult != null && _Connections.containsKey(connectionName))
	    {
	      Object connection = _Connections.get(connectionName);
	      try
	      {
	        _Logger.Debug(String.format("try to end async disconnect %1$s", connectionName));
	        //close the socket only if it is not closed yet
			  	try {
					if(connection instanceof Socket)
					{
						// This closes the socket only if it is still open, since
						// AsyncRemoveConnection has usually closed it already.
						if(!((Socket)connection).isClosed())
							((Socket) connection).close();
					}
					else
					{
						if(!((DatagramSocket)connection).isClosed())
							((DatagramSocket)connection).close();
					}
				} catch (IOException e) {
					e.printStackTrace();
			  }
			  
	        // forceClose is true here. A second close on an already closed socket is a no-op in
	        // java.net.
	        _RemoveConnection(connectionName, true);
	        _Logger.Debug(String.format("end async disconnect %1$s of %2$s succeeded", connectionName, connection));
	        _SyncObjPending.SignalCompletion();
	      }
	      catch (RuntimeException ex)
	      {
	    	  _Logger.Error(String.format("end async disconnect %1$s of %2$s failed", connectionName, connection), ex);
	          //try to dispose
	    	  _RemoveConnection(connectionName, false);
	    	  _SyncObjPending.AttachException(ex);
	      }
	      finally
	      {
	        _SyncObjPending = null;
	        _AsyncResult = null;
	      }
	    }
	  }
	}
	
	//Disposes the socket; Note: this could be Socket or DatagramSocket!
	private void _DisposeSocket(Object connection, boolean forceClose)
	{
	  if (connection != null)
	  {
	    try
	    {
	    	if(connection instanceof Socket)
	    	{
	    		if (forceClose)
	    		{
	    		  // A socket is closed only when forceClose is true and it reports itself
	    		  // connected. With false, nothing is closed here.
	    		  if (((Socket)connection).isConnected())
	    		  {
	    			try {
	    			  
					  ((Socket)connection).close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    	      }
	    		}
	    	}
	    	else
	    	{
	    		if (forceClose)
	    		{
	    		  if (!((DatagramSocket)connection).isClosed()){
	    		   ((DatagramSocket)connection).close();
	    		  }
	    		}
	    	}
	    }
	    catch (RuntimeException ex)
	    {
	      this._Logger.Error("Failed to dispose socket", ex);
	    }
	  }
	}
	
	@Override
	public boolean _cbSocketClosed(IListener listener, Socket connection)
	{
		boolean handled;
		
		synchronized(_Guard)
		{
			handled = false;
			//Inform the client(s)
			if (_ConnectionClosed != null)
			{
				// A socket not found in the map is reported under the empty name.
				String connectionName = _GetConnection(connection);
				handled = _ConnectionClosed.OnConnectionClosed(this, connectionName);
			}
		}
	    return handled;
	}

	@Override
	public boolean OnDataReceived(IListener listener, Object connection) {
		boolean handled = false;
		
		// This locks on _Guard, so it is serialized with the other methods that touch the maps.
		synchronized (_Guard)
		{
			//inform the client(s)
			if (_DataReceived != null)
			{
				String connectionName = _GetConnection(connection);
				
				//claim the connection
				_Claimed.put(connectionName, true);
				
				//call the handler
				handled = _DataReceived.OnDataReceived(this, connectionName);
			}
		}
		
		return handled;
	}
	
	//Obtains the connection name of a connection
	private String _GetConnection(Object connection)
	{
	  // The match is by reference identity with a linear scan. An unknown connection yields "".
	  String name = "";
	  Set<java.util.Map.Entry<String, Object>> it = this._Connections.entrySet();
	  java.util.Iterator<java.util.Map.Entry<String, Object>> iter = it.iterator();
	  while (iter.hasNext()) {
		  java.util.Map.Entry<String, Object> pair = iter.next();
		  if (pair.getValue() == connection)
		  {
			  name = pair.getKey();
			  break;
		  }
	  }
	  
	  return name;
	}
	//endregion
	
	//region IDisposable Support
	
	//Disposes this CConnector
	private void _Dispose(boolean disposing)
	{
	  // Repeated calls do nothing after the first.
	  if (!_Disposed)
	  {
	    if (disposing)
	    {
	      synchronized (_Guard)
	      {
		    _Claimed.clear();
	        _Claimed = null;
	        
	        Iterator<Map.Entry<String, Object>> iter = _Connections.entrySet().iterator();
	        while (iter.hasNext()) 
	        {
				Map.Entry<String, Object> pair = iter.next();
					Object v = pair.getValue();
					
					// forceClose is true, so _DisposeSocket closes these sockets.
					_DisposeSocket(v, true);
				}
	        _Connections.clear();
	        _Connections = null;
	      }
	    }
	    _Disposed = true;
	  }
	}

	//endregion

}
