package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;

import tangible.RefObject;

// Description: Command that forwards an inclination plane change event to the current sensor state
public class CCommandInclinationPlaneChanged extends CCommandSensor
{
	private SensorEventInclinationPlaneChanged _Event;
	public final SensorEventInclinationPlaneChanged getEvent() { return _Event; }

	// Constructor
	public CCommandInclinationPlaneChanged(StateMachineContext context, SensorEventInclinationPlaneChanged inclinationPlaneChanged)
	{
		super(context);
		_Event = inclinationPlaneChanged;
	}

	// Description: When command received change inclination plane
	// Input: current state
	// Output: result of the state handler
	@Override
	public boolean Execute(SubsystemState stateBase)
	{
		CStateSensor state = (CStateSensor)stateBase;
    	CSensorStateMachineEngine sme = (CSensorStateMachineEngine)((CSensorImplementation)_Context).GetStateMachineEngine();
		RefObject<SyncObjArray> ref_SyncObjArray = new RefObject<SyncObjArray>(_SyncObjArray);
		// Level-changed waiters are gathered before the state handles the plane change.
		sme.GetLevelChangedSyncObjToSignal(ref_SyncObjArray);
		_SyncObjArray = ref_SyncObjArray.argValue;
		boolean stateChanged = state.InclinationLevelChanged(_Context, getEvent());	
        return stateChanged;
	}
}
