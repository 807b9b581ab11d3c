package leica.disto.api.Communication;

/**
 * Delegate for the callback function on incoming data
 */
public interface MessageReceivedHandler 
{
    /**
     * Called once for each received message.
     */
    public void OnMessageReceived(Object sender, Message message);    
}
