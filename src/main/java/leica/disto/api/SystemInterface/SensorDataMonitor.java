/*
 * Runs a polling thread that, every update interval, asks the sensor interface for its battery
 * state and HTime value. It stops when the termination event is signalled or when an update throws
 * a RuntimeException.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.AsyncSubsystem.ThreadWork;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.JavaParts.ManualResetEvent;

public class SensorDataMonitor extends ThreadWork
{
	private CSensorImplementation _Context;
	private int _UpdateInterval;
	public SensorDataMonitor(String name, CSensorImplementation context, int updateInterval)
	{
        super(name);
		_Context = context;
		_UpdateInterval = updateInterval;
	}

	protected void ThreadMain()
	{
		_Context.getLogger().Debug("data monitor started");

		boolean loop = true;
		while (loop)
		{
			// WaitAny gives 0 when the termination event (index 0) is signalled; a timeout after
			// _UpdateInterval falls through to an update.
			if (ManualResetEvent.WaitAny(new ManualResetEvent[] {_TerminationEvent }, _UpdateInterval) == 0)
			{
				// termination request
				_Context.getLogger().Info("data monitor terminates upon request");
				loop = false;
			}
			else
			{
				try
				{
					_UpdateData();
				}
				catch (RuntimeException e)
				{
					// Any runtime failure ends the loop instead of retrying on the next tick.
					_Context.getLogger().Error("data monitor terminates with error!", e);
					loop = false;
				}
			}
		}

		_Context.getLogger().Debug("data monitor exited");
	}

	@Override
	public void run()
	{
		this.ThreadMain();
	}

	private void _UpdateData()
	{
		SensorInterface sensor = (SensorInterface)_Context.GetInterface();

		// Both requests are queued first and then waited on together; Synchronize is given the
		// termination event as well.
		SyncObjArray requests = new SyncObjArray();
		requests.add(sensor.GetBatteryState());
		requests.add(sensor.GetValue(EDataIdentifier.HTime));
		requests.Synchronize(_TerminationEvent);
	}
}
