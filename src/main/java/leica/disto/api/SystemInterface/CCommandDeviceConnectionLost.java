package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.HardwareInterface.PositioningAxis;

import tangible.RefObject;

// Description: Command executed when the connection to the device is lost
public class CCommandDeviceConnectionLost extends CCommandSensor
{

	// Constructor
	public CCommandDeviceConnectionLost(StateMachineContext context)
	{
		super (context);
	}

    // Description: Update state machine when device connection is lost
	// Input: current state
	// Output: always true
	@Override
	public boolean Execute(SubsystemState stateBase)
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context; 
		CSensorStateMachineEngine sme = (CSensorStateMachineEngine)implementation.GetStateMachineEngine();
		// The timer is stopped first so it cannot fire during the teardown that follows.
		implementation.StopTimer();
		RefObject<SyncObjArray> ref_SyncObjArray = new RefObject<SyncObjArray>(_SyncObjArray);
		sme.AddLevelChangedSyncObjToSignal(ref_SyncObjArray);
		_SyncObjArray = ref_SyncObjArray.argValue;
		RefObject<SyncObjArray> sync_obj_array = new RefObject<SyncObjArray>(_SyncObjArray);
		// Both axes are stopped because the connection loss affects every motor, not one.
		sme.AddStopSyncObjsToSignal(PositioningAxis.Both, sync_obj_array);
		_SyncObjArray = sync_obj_array.argValue;
		
        return true;
	}	
}
