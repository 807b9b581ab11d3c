package leica.disto.api.Communication;

/**
 * Common base interface for TcpListener
 * and UdpListener
 */
public interface IListener extends IConnectionManager
{
	/**
	 * Returns true when the listening loop should stop.
	 */
	public boolean Listen();
	public void    Terminate(); 
	public int[]   getPorts();
}
