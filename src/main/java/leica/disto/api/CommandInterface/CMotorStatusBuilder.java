/*
 * Gathers motor axis states from a response's id:value pairs into a list, in the order they
 * arrive. Only the two motor-status ids are accepted. GetResult hands over the list and drops the
 * builder's reference, so one builder serves one response.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;

import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CMotorStatusBuilder implements IResultBuilder
{
	private ArrayList<AxisState> _States = new ArrayList<AxisState>();

	public final Object GetResult()
	{
		ArrayList<AxisState> list = _States;
		_States = null;
		return list;
	}

	public final void Consolidate(EDataIdentifier id, CToken token)
	{
		switch (id)
		{
			case HzMotStat:
			case VMotStat:
				// The integer value is mapped through AxisState.forValue; a real token here would
				// fail the cast inside GetIntValue.
				AxisState state = AxisState.forValue(token.GetIntValue());
				_States.add(state);
				break;
			default:
				throw new ExceptionCommandInterface(id.name(), 0);
		}
	}
}
