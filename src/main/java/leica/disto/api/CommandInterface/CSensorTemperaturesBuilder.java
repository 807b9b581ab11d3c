/*
 * Fills a single SensorTemperatures object from the id:value pairs of a temperature response, one
 * field per id for the three sensor ids. Any other id throws. GetResult hands the object over and
 * drops the builder's reference, so one builder serves one response.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.SensorTemperatures;

/**
 * Takes real or integer tokens: GetDoubleValue widens a whole-number temperature such as "20".
 */
public class CSensorTemperaturesBuilder implements IResultBuilder
{

	private SensorTemperatures _Temperatures;

	/**
	 * A second call returns null, because the field is cleared here.
	 */
	public final Object GetResult()
	{
		SensorTemperatures temperatures = _Temperatures;
		_Temperatures = null;
		return temperatures;
	}

	public final void Consolidate(EDataIdentifier id, CToken token)
	{
		switch (id)
		{
			case HzTemp:
				_Temperatures.setHzSensor(token.GetDoubleValue());
				break;
			case VTemp:
				_Temperatures.setVSensor(token.GetDoubleValue());
				break;
			case EdmTemp:
				_Temperatures.setEdmSensor(token.GetDoubleValue());
				break;
			default:
				throw new ExceptionCommandInterface(id.name(), 0);
		}
	}

	public CSensorTemperaturesBuilder()
	{
		_Temperatures = new SensorTemperatures();
	}
}
