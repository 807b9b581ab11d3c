package leica.disto.api.Communication;

/**
 * Common base interface for classes which manage
 * connections (sockets)
 */
public interface IConnectionManager
{
	/**
	 * Checks whether a connection with the given identifier is available
	 * @param connectionIdentifier
	 */
	public boolean HasConnection (String connectionIdentifier);
	
	/**
	 * Get reference to a connection with the given identifier.
	 * The connection must be claimed (includes a lock)
	 * because the connection will *not* be released if someone calls this method.
	 * For a short time the connection can be accessed by two threads, but releasing/locking prevents it used by two
	 * @param connectionIdentifier
	 */
	public Object GetConnection (String connectionIdentifier);
	
	/**
	 * Removes (release) a connection managed by this class because we need full control of this socket.
	 * The socket will *not* be closed by this method. 
	 * It is the responsibility of the programmer to avoid resource deadlocks.  
	 * @param connectionIdentifier
	 */
	public Object ClaimConnection (String connectionIdentifier);
	
	/**
	 * Returns the control of the connection to the ConnectionManager of the Listener
	 * @param connectionIdentifier
	 */
	public void ReleaseConnection (String connectionIdentifier);
	
	/**
	 * Remove given connection from the manager list
	 * @param connectionIdentifier
	 */
	public void RemoveConnection (String connectionIdentifier);
}
