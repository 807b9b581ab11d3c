/*
 * Sensor-interface error type that adds nothing to its ExceptionError base.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;

public  class ExceptionSensorInterface extends ExceptionError
{
	public ExceptionSensorInterface()
	{
		
	}
}
