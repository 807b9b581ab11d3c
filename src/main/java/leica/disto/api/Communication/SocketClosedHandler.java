package leica.disto.api.Communication;

import java.net.Socket;

/** 
 * Delegate for receiving a notification that a socket has been closed
 */
public interface SocketClosedHandler
{
	/**
	 * Returns the handler's result for the closed socket.
	 */
	public boolean _cbSocketClosed(IListener tcpLstn, Socket senderSocket);
}
