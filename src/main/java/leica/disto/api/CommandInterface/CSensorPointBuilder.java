/*
 * Fills a single SensorPoint from the id:value pairs of a measurement response. Each id sets one
 * field. Hz, V, Dist, NiHz and NiV take numbers, and IState takes an integer mapped to a
 * compensator state. Any other id throws. GetResult hands the point over and drops the builder's
 * reference.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.GeoMath.SensorPoint;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CSensorPointBuilder implements IResultBuilder
{

	private SensorPoint _SensorPoint;

	public CSensorPointBuilder()
	{
		_SensorPoint = new SensorPoint();
	}

	public final void Consolidate(EDataIdentifier id, CToken token)
	{

		switch (id)
		{
			case Hz:
				_SensorPoint.setHz(GetValue(token));
				break;
			case V:
				_SensorPoint.setV(GetValue(token));
				break;
			case Dist:
				_SensorPoint.setDist(GetValue(token));
				break;
			case NiHz:
				_SensorPoint.setNiHz(GetValue(token));
				break;
			case NiV:
				_SensorPoint.setNiV(GetValue(token));
				break;
			case IState:
				InclinationPlaneState state = InclinationPlaneState.forValue(token.GetIntValue());
				_SensorPoint.setCompensatorState(state);
				break;
			default:
				throw new ExceptionCommandInterface(id.name(), 0);
		}
	}

	/**
	 * Accepts a real as is and widens an integer, so "Dist:12" stores 12.0. Any other kind throws,
	 * with the kind name as the reported input.
	 */
	private double GetValue(CToken token)
	{
		double returnValue = Double.NaN;

		if (token.getKind() == ETokenKind.real)
		{
			returnValue = token.GetDoubleValue();
		}
		else if (token.getKind() == ETokenKind.integer)
		{
			returnValue = token.GetIntValue();
		}
		else
		{
			throw new ExceptionCommandInterface(token.getKind().name(), 0);
		}

		return returnValue;
	}

	/**
	 * A second call returns null, since the field is cleared on the first.
	 */
	public final Object GetResult()
	{
		SensorPoint sensorPoint = _SensorPoint;
		_SensorPoint = null;
		return sensorPoint;
	}
}
