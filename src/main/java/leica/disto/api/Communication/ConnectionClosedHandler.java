package leica.disto.api.Communication;

/**
 * Interface for a callback function when a connection is closed
 */
public interface ConnectionClosedHandler
{
	/**
	 * Called with the identifier of the connection that was closed.
	 */
	public boolean OnConnectionClosed(IConnectionManager connectionManager, String connectionIdentifier);
}
