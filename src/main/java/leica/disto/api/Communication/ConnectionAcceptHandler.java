package leica.disto.api.Communication;

import java.net.Socket;

/**
 * Delegate for the callback to accept a socket connection
 */
public interface ConnectionAcceptHandler
{
	/**
	 * Returns the handler's decision about the accepted client socket.
	 */
	public boolean invoke(CTcpListener tcpListener, Socket clientSocket);
}
