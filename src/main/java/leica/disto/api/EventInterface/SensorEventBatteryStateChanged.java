package leica.disto.api.EventInterface;

import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * describes a change in attached battery status.
 */
public class SensorEventBatteryStateChanged
		extends
			SensorEvent
{

	/**
	 * provides the current value of the battery
	 */
	private int _Level;
	/**
	 * provides the current value of the battery
	 */
	public final int getLevel()
	{
		return _Level;
	}

	public SensorEventBatteryStateChanged(int level)
	{
		// The error code is always 0; level comes from the line event, 6 or 5, or from a battery
		// event, 0.
		super(EEvent.BatteryStateChanged, 0, SensorState.Undefined); // no error
		_Level = level;
	}
}
