/*
 * Calibration event carrying only an error code; zero means no error, any other value makes
 * IsError true.
 */
package leica.disto.api.EventInterface;

import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.SensorState;

public class SensorEventCalibration
		extends
			SensorEvent
{

	public SensorEventCalibration(int errorCode)
	{
		super(EEvent.Calibration, errorCode, SensorState.Undefined);
	}
}
