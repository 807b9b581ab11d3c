/*
 * Callback told which channel stopped and the runtime exception that ended it.
 */
package leica.disto.api.SystemInterface;

public interface ErrorHandler 
{
	
		 void OnUnexpectedTerminate(CUdpSender sender,RuntimeException ex);
	
}
