package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.EventInterface.SensorEventCalibration;

import tangible.RefObject;

// Description: Command that forwards a calibration finished event to the current sensor state
public class CCommandCalibrationFinished extends CCommandSensor
{
	private SensorEventCalibration _Event;
	public final SensorEventCalibration getEvent() { return _Event; }

	// Constructor
	public CCommandCalibrationFinished(StateMachineContext context, SensorEventCalibration calibrationFinished)
	{
		super(context);
		_Event = calibrationFinished;
	}

	// Description: Collects the calibration sync objects to signal and forwards the event to the current state
	// Input: current state
	// Output: result of the state handler
	@Override
	public boolean Execute(SubsystemState stateBase)
	{
		CStateSensor state = (CStateSensor)stateBase;
		CSensorStateMachineEngine sme = (CSensorStateMachineEngine)((CSensorImplementation)_Context).GetStateMachineEngine();
		
		// The sync array is passed by reference so the engine may add or replace it; it must be
		// read back afterwards.
		RefObject<SyncObjArray> ref_SyncObjArray = new RefObject<SyncObjArray>(_SyncObjArray);
		sme.GetCalibrationFinishedSyncObjToSignal(ref_SyncObjArray);
		_SyncObjArray = ref_SyncObjArray.argValue;
		// The sync objects are collected before the state handles the event, so they are in place
		// when completion is signalled.
		boolean stateChanged = state.CalibrationFinished(_Context, getEvent());	
        return stateChanged;
	}
}
