package leica.disto.api.HardwareInterface;

import leica.disto.api.SystemInterface.SensorInterface;

/**
 * Callback for events transmitted from the sensor to the API.
 */
public interface SensorEventReceivedHandler
{
	/**
	 * Called for each event the sensor sends; the returned flag reports whether this handler dealt
	 * with the event.
	 */
	boolean OnSensorEventReceived(SensorInterface source, ISensorEvent ev);
}
