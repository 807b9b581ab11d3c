package leica.disto.api.HardwareInterface;

/**
 * This class aggregates the sensor temperatures.
 */
public class SensorTemperatures
{
	/**
	 * The temperature of the EDM sensor.
	 */
	private double _EdmSensor = Double.NaN;
	public final double getEdmSensor()
	{
		return _EdmSensor;
	}
	public final void setEdmSensor(double value)
	{
		_EdmSensor = value;
	}
	/**
	 * The temperature of the Hz sensor.
	 */
	private double _HzSensor = Double.NaN;
	public final double getHzSensor()
	{
		return _HzSensor;
	}
	public final void setHzSensor(double value)
	{
		_HzSensor = value;
	}
	/**
	 * The temperature of the V sensor.
	 */
	private double _VSensor = Double.NaN;
	public final double getVSensor()
	{
		return _VSensor;
	}
	public final void setVSensor(double value)
	{
		_VSensor = value;
	}
}
