package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.EventInterface.SensorEventMotorStopped;

import tangible.RefObject;

// Description: Command that forwards a motor stopped event to the current sensor state
public class CCommandMotorStopped extends CCommandPosition
{
	private SensorEventMotorStopped _Event;
	public final SensorEventMotorStopped getEvent() { return _Event; }

	// Constructor
	public CCommandMotorStopped(StateMachineContext context, SensorEventMotorStopped motorStopped)
	{
		// A null event throws NullPointerException before the base constructor runs.
		super (context, motorStopped.getAxis());
		_Event = motorStopped;
	}

	// Description: Collects the stop sync objects of the stopped axis and forwards the event to the current state
	// Input: current state
	// Output: result of the state handler
	@Override
	public boolean Execute(SubsystemState stateBase)
	{
		 CStateSensor state = (CStateSensor)stateBase;
		 CSensorStateMachineEngine sme = (CSensorStateMachineEngine)((CSensorImplementation)_Context).GetStateMachineEngine();
				
		 RefObject<SyncObjArray> ref_SyncObjArray = new RefObject<SyncObjArray>(_SyncObjArray);
		 // Only the sync objects of the axis that stopped are signalled.
		 sme.GetStopSyncObjsToSignal(_Event.getAxis(), ref_SyncObjArray);
		 _SyncObjArray = ref_SyncObjArray.argValue;
		 boolean stateChanged = state.MotorStopped(_Context, getEvent());	
		 return stateChanged;
	}
}
