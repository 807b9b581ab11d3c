package leica.disto.api.EventInterface;

import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * a sensor event holding information about an inclination of the Disto
 */
public class SensorEventInclinationPlaneChanged extends SensorEvent {
	private InclinationPlaneState _State = InclinationPlaneState.values()[0];
	/**
	 * provides the value of inclination of the sensor
	 */
	public final InclinationPlaneState getState() {
		return _State;
	}

	/**
	 * state comes from the digit of the "EvLev" event, 1 to 6, and this event never carries an
	 * error.
	 */
	public SensorEventInclinationPlaneChanged(InclinationPlaneState state) {
		super(EEvent.InclinationPlaneChanged, 0, SensorState.Undefined);
		_State = state;
	}
}
