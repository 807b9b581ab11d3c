/*
 * Communication exception that hands an optional runtime cause to ExceptionError.
 */
package leica.disto.api.Communication;

import leica.disto.api.AsyncSubsystem.ExceptionError;

/** 
 CExceptionCommunication exception
*/
public class CExceptionCommunication extends ExceptionError
{
	
	public CExceptionCommunication()
	{
		// Passes null, so no underlying cause is attached.
		super(null);
	}
	public CExceptionCommunication(RuntimeException ex)
	{
		super(ex);
	}
}
