package leica.disto.api.Communication;

/** 
 * Delegate for the callback function on incoming data
 */
public interface DataRecvHandler
{
	/**
	 * The sender socket is typed Object so that UDP and TCP listeners can share this handler.
	 */
	public boolean OnDataReceived(IListener listener, Object senderSocket);
}
