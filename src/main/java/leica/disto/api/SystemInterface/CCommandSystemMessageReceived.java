/*
 * Turns a system message event into a command run against the current sensor state. Execute first
 * has the engine add its level-changed sync objects to this command's array, so that the inherited
 * SignalCompletion also signals them. It then hands the event to the state's SystemMessage handler
 * and returns that handler's result.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.EventInterface.SensorEventSystemMessage;

import tangible.RefObject;

public class CCommandSystemMessageReceived extends CCommandSensor
{
	private SensorEventSystemMessage _Event;
	public final SensorEventSystemMessage getEvent() { return _Event; }
		
	public CCommandSystemMessageReceived(StateMachineContext context, SensorEventSystemMessage systemMesage)
	{
		super(context);
		_Event = systemMesage;
	}

	// Description: To receive and do SystemMessage event
	// Input: current state
	// Output: result of the state handler
	@Override
	public boolean Execute(SubsystemState stateBase)
	{
    	CStateSensor state = (CStateSensor)stateBase;
    	CSensorStateMachineEngine sme = (CSensorStateMachineEngine)((CSensorImplementation)_Context).GetStateMachineEngine();		 	  
    	// The engine may replace the array through the reference, so argValue is copied back into
    	// the field.
    	RefObject<SyncObjArray> ref_SyncObjArray = new RefObject<SyncObjArray>(_SyncObjArray);
		sme.GetLevelChangedSyncObjToSignal(ref_SyncObjArray);
		_SyncObjArray = ref_SyncObjArray.argValue;
		boolean stateChanged = state.SystemMessage(_Context, getEvent());	
		return stateChanged;
	}
}
