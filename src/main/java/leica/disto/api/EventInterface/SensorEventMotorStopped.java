package leica.disto.api.EventInterface;

import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * describes a stop of a motor.
 */
public class SensorEventMotorStopped
		extends
			SensorEvent
{

	/**
	 * identifies the concerned motor
	 */
	private PositioningAxis _Axis = PositioningAxis.values()[0];
	/**
	 * identifies the concerned motor
	 */
	public final PositioningAxis getAxis()
	{
		return _Axis;
	}

	/**
	 * errorCode is 0 when the device answered "!"; axis is H or V from the "EvPos" event.
	 */
	public SensorEventMotorStopped(int errorCode, PositioningAxis axis)
	{
		super(EEvent.MotorStopped, errorCode, SensorState.Undefined);
		_Axis = axis;
	}
    
}
