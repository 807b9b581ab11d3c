/*
 * Callback that receives the event sender and the sensor's new state.
 */
package leica.disto.api.HardwareInterface;

public interface SensorDataChangedHandler
{
	void SensorDataChanged(Object sender, SensorState state);
}
