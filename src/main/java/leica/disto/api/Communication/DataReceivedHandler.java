package leica.disto.api.Communication;

/** 
 * Delegate for the callback function on incoming data
 */
public interface DataReceivedHandler
{
	/**
	 * The connection is named by its identifier, not passed as a socket.
	 */
	public boolean OnDataReceived(IConnectionManager connectionManager, String connectionIdentifier);
}
