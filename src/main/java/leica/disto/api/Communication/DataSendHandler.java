package leica.disto.api.Communication;

/** 
 * Delegate for the callback function for data sending
 */
public interface DataSendHandler
{
	/**
	 * For UDP, true makes the client wait for a response before sending again.
	 */
	public boolean invoke(IListener listener, Object senderSocket);
}
