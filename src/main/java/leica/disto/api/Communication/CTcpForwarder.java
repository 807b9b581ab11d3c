package leica.disto.api.Communication;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.Logging.ILog;

/** 
 CTcpForwarder forwarder
 
*/
public class CTcpForwarder implements IForwarder
{
	private IConnectionManager _ConnectionManager;
	
	private ILog _Logger;
	private String _Destination;
	private SyncObject _SyncObjPending;
	
	//region Init
	
	/** 
	 Initializes a new instance of the CTcpForwarder class.
	 
	 @param logger To log errors.
	 @param connector The connection manager holds connections and can be 
	 used to automatically create a connection if needed.
	*/
	public CTcpForwarder(ILog logger, IConnectionManager connector)
	{
		_Logger = logger;
		_ConnectionManager = connector;
	}
	
	//endregion
	
	//region IForwarder interface
	
	/** 
	 Delivers the buffer to the connection.
	 
	 @param connectionName the name of the connection
	 @param message The complete request message, e.g. a buffer.
	*/
	@Override
	public final void Deliver(String connectionName, byte[] message)
	{
	  // Claiming marks the connection as in use and informs the monitor. The cast requires a TCP
	  // Socket, and an unknown name yields null.
	  Socket tcpconnection = (Socket)_ConnectionManager.ClaimConnection(connectionName);
		try
		{
			tcpconnection.getOutputStream().write(message);
		}
		catch (IOException e)
		{
			// The IOException is rethrown unchecked to fit the interface signature.
			throw new RuntimeException(e);
		}
	}
	
	/** 
	 Marshals the message to a buffer.
	 
	 @param message The message, which is going to marshaled.
	 @return The buffer containing the marshaled message.
	*/
	@Override
	public final byte[] Marshal(Message message)
	{
		String payload = message.getPayload();
		// The length is counted in chars, but getBytes uses the platform default charset. copyOf
		// truncates or zero-pads the bytes to the char count. For example, "AB" gives 2 bytes,
		// then 3 once the terminator is added, and a multibyte character loses its trailing bytes.
		byte[] strArray = new byte[payload.length()];
		strArray = Arrays.copyOf(payload.getBytes(), strArray.length);
		strArray = Arrays.copyOf(strArray, strArray.length + 1);
		//terminate the message with a carriage return
		strArray[strArray.length - 1] = (byte) 0x0D;
		return strArray;
	}
	
	/** 
	 Sends the given message synchronously.
	 
	 @param connectionName The username to store and retrieve a connection
	 by using an IConnectionManager instance.
	 @param message The message that should be delivered to the connection.
	*/
	@Override
	public final void SendMsg(String connectionName, Message message)
	{
		Deliver(connectionName, Marshal(message));
		
	  this._Logger.Info(String.format("sync send[%1$s]: %2$s", message.getChannelName(), message.getPayload()));
	}
	
	/** 
	 Sends the given message asynchronously.
	 
	 @param connectionName The username to store and retrieve a connection
	 by using an IConnectionManager instance.<br>
	 <br>Note: The synchronous forwarder needs to implement the interface
	 to perform asynchronous calls, too. What he does is calling the
	 synchronous variant and signaling the SyncObject object afterwards!
	 @param message The message that should be delivered to the connection.
	 @return A SyncObject, which indicates the completion of a request 
	 respectively the thrown exception.
	*/
	@Override
	public final SyncObject AsyncSendMsg(String connectionName, Message message)
	{
	  // Sends and aborts on one forwarder are serialized on this instance.
	  synchronized (this)
	  {
	    // Any earlier pending SyncObject is replaced and will never be signaled by this forwarder.
	    SyncObject syncObj = _SyncObjPending = new SyncObject();
	    Socket tcpconnection = (Socket)_ConnectionManager.ClaimConnection(connectionName);
		byte[] strArray = Marshal(message);
		_Destination = connectionName;
		
		try
		{
			tcpconnection.getOutputStream().write(strArray);
		    
			// Completion is signaled before the method returns.
			_cbSent();
		    
		}
		catch (IOException e)
		{
			// On a write failure the exception is printed and attached to the pending SyncObject.
			e.printStackTrace();
			CompleteAsncSendMsg(new RuntimeException(e));
		}
	    
	    this._Logger.Info(String.format("async send[%1$s]: %2$s", message.getChannelName(), message.getPayload()));
	    return syncObj;
	  }
	}

	/** 
	 Aborts the previous async call of this forwarder.
	*/
	@Override
	public final void Abort()
	{
	  synchronized (this)
	  {
	    if (_SyncObjPending != null)
	    {
	      // Abort signals plain completion, not an exception.
	      CompleteAsncSendMsg();
	      this._Logger.Warn("tcp forwarder aborted before callback completed");
	    }
	    else
	    {
	    	this._Logger.Warn("tcp forwarder aborted after callback completed");
	    }
	  }
	}
	
	private void _cbSent()
	{
	 synchronized (this)
	 {
	  if (_SyncObjPending != null)
	  {
		  try
			{
			  Socket tcpconnection = (Socket)_ConnectionManager.GetConnection(_Destination);
			  
			  CompleteAsncSendMsg();
			}
			catch (RuntimeException ex)
			{
		      this._Logger.Error("error in _cbSent callback!", ex);
		      CompleteAsncSendMsg(ex);
			}
	  }
	 } 
	}
	
	//Completes the previous aysc call of this forwarder.
	private void CompleteAsncSendMsg()
	{
	  if (_SyncObjPending != null)
	  {
		_SyncObjPending.SignalCompletion();
		// Clearing the field ensures each SyncObject is completed at most once.
		_SyncObjPending = null;
	  }
	}
	//Completes the previous aysc call of this forwarder with an exception.
	private void CompleteAsncSendMsg(RuntimeException ex)
	{
	  if (_SyncObjPending != null)
	  {
		_SyncObjPending.AttachException(ex);
		_SyncObjPending = null;
	  }
	}
	
	//endregion
}
