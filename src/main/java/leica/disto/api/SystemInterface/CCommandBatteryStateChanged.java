package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.EventInterface.SensorEventBatteryStateChanged;

// Description: Command that forwards a battery state change event to the current sensor state
public class CCommandBatteryStateChanged extends CCommandSensor
{
	private SensorEventBatteryStateChanged _Event;
	public final SensorEventBatteryStateChanged getEvent() { return _Event; }

	// Constructor
	public CCommandBatteryStateChanged(StateMachineContext context, SensorEventBatteryStateChanged batteryChanged)
	{
		super (context);
		_Event = batteryChanged;
	}

	// Description: Forwards the battery state change to the current state
	// Input: current state
	// Output: always true
	@Override
	public boolean Execute(SubsystemState stateBase)
	{	
		// Execute assumes the engine only hands it sensor states.
		CStateSensor state = (CStateSensor)stateBase;
		state.BatteryStateChanged(_Context, getEvent());	
        // Always reports true to the engine, whatever the state does with the event.
        return true;
	}
}
