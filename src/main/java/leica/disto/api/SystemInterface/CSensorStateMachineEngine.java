/*
 * Builds every state singleton and action object the sensor engine runs, deletes the states again,
 * and publishes each state change into the sensor's accessible data. It also holds five
 * synchronization objects for callers waiting on a level change, a calibration, or the stop of the
 * horizontal, vertical or both axes. Waiters are stored through setters. Processing code collects
 * them into a SyncObjArray with the Add/Get…ToSignal methods, signals them, and then drops the
 * resolved ones with the Clear methods. All access to these fields except in Cleanup locks on the
 * engine itself, and Cleanup attaches the cleanup exception to any object still pending.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.ExceptionCleanup;
import leica.disto.api.AsyncSubsystem.State;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.StateMachineEngine;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.PositioningAxis;

import tangible.RefObject;

public class CSensorStateMachineEngine extends StateMachineEngine
{
	/**
	 * Pending waiter for the next inclination level change. It is handed out by
	 * AddLevelChangedSyncObjToSignal and nulled by ClearLevelChangedSyncObj once resolved.
	 */
	private SyncObject _LevelChangedSyncObj;
	private SyncObject _CalibrationSyncObj;

	//! <summary>
	//! Setting a new object resolves a pending one with an exception.
	//! </summary>
	public final SyncObject getLevelChangedSyncObj(){synchronized(this){ return _LevelChangedSyncObj; }}
	/**
	 * Passing null also fails the pending object, so null cancels a waiter. Passing the object
	 * that is already stored attaches the exception to it and then stores it again.
	 */
	public final void setLevelChangedSyncObj(SyncObject value){synchronized(this) {
		if( _LevelChangedSyncObj != null )
		{
			_LevelChangedSyncObj.AttachException(new ExceptionSensorInterface());
			_LevelChangedSyncObj = null;
		}
		_LevelChangedSyncObj = value;
	}}

	public final SyncObject getCalibrationSyncObj(){synchronized(this){ return _CalibrationSyncObj; }}
	/**
	 * Unlike setLevelChangedSyncObj, this overwrites the field without touching any previous
	 * object.
	 */
	public final void setCalibrationSyncObj(SyncObject value){synchronized(this) { _CalibrationSyncObj = value; }}


	//! <summary>
    //! Used to signal action asynchronously done after stop.
	//! </summary>
	private SyncObject _StopHSyncObj;
	/**
	 * Picked first by AddStopSyncObjsToSignal when the horizontal axis stops, with _StopBSyncObj
	 * used only when this is null.
	 */
	public final SyncObject getStopHSyncObj(){synchronized(this) { return _StopHSyncObj; }}
	public final void setStopHSyncObj(SyncObject value){synchronized(this) { _StopHSyncObj = value; }}

	//! <summary>
    //! Used to signal action asynchronously done after stop.
	//! </summary>
	private SyncObject _StopVSyncObj;
	/**
	 * Picked first by AddStopSyncObjsToSignal when the vertical axis stops, with _StopBSyncObj
	 * used only when this is null.
	 */
	public final SyncObject getStopVSyncObj(){synchronized(this) { return _StopVSyncObj; }}
	public final void setStopVSyncObj(SyncObject value){synchronized(this) { _StopVSyncObj = value; }}

	//! <summary>
    //! Used to signal action asynchronously done after stop.
	//! </summary>
	private SyncObject _StopBSyncObj;
	/**
	 * Waiter for a stop of both axes. It is also the fallback for a single-axis stop when that
	 * axis has no own waiter.
	 */
	public final SyncObject getStopBSyncObj(){synchronized(this) { return _StopBSyncObj; }}
	public final void setStopBSyncObj(SyncObject value){synchronized(this) { _StopBSyncObj = value; }}

	//! <summary>
    //! Initializes a new instance.
	//! </summary>
	public CSensorStateMachineEngine(StateMachineContext context)
	{
		super(context);
	}

	//! <summary>
    //! Defines and creates the states and returns the startup state.
	//! </summary>
	//! <returns>Initial state.</returns>
	@Override
	protected State BuildStateMachine()
	{
		// Every state must be created before the first transition, because transitions look up
		// their target through getInstance. The shown state classes keep that singleton in a
		// static field that stays null until Create runs.
		CStateCreated.Create();
		CStateTerminated.Create();
		CStateDisconnected.Create();
		CStateDisconnectingCommandChannel.Create();
		CStateConnectingCommandChannel.Create();
		CStateDisconnectingEventChannel.Create();
		CStateConnectingEventChannel.Create();
		CStatePingingEventChannel.Create();
		CStateGettingBrand.Create();
		CStateGettingDeviceType.Create();
		CStateSecurityGettingPinStatus.Create();
		CStateSecurityPinRequired.Create();
		CStateSecurityPukRequired.Create();
		CStateSecurityLocked.Create();
		CStateSecurityCheckingPin.Create();
		CStateSecurityCheckingPuk.Create();
		CStateInitSettingMotorPolling.Create();
		CStateInitGettingSerialNumber.Create();
		CStateInitGettingEquipmentNumber.Create();
		CStateInitGettingWlanChannelNumber.Create();
		CStateInitGettingOperationHours.Create();
		CStateInitGettingSystemErrors.Create();
		CStateInitGettingSystemWarnings.Create();
		CStateInitGettingLevelSensitivity.Create();
		CStateInitGettingBatteryState.Create();
		CStateInitSettingLaserMode.Create();
		CStateInitSettingImageMode.Create();
		CStateInitSettingImageBrightness.Create();
		CStateInitSettingImageZoom.Create();
		CStateInitUnlockingCompensator.Create();
		CStateInitMeasuringAngle.Create();
		CStateInitialized.Create();
		CStateReady.Create();
		CStateProcessingPin.Create();
		CStateProcessingPuk.Create();
		CStateProcessingPinStatus.Create();
		CStateSettingLevelMode.Create();
		CStateCalibratingLevelSensor.Create();
		CStateOffLevel.Create();
		CStatePinging.Create();
		CStateSettingImageMode.Create();
		CStateSettingLaserMode.Create();
		CStateGettingLevelStatus.Create();
		CStateMeasuringIncline.Create();
		CStateMeasuringAngle.Create();
		CStateMeasuringPolar.Create();
		CStateTerminatingProcessing.Create();
		CStateSettingPositionVelocity.Create();
		CStateSettingPositionDirection.Create();
		CStatePCSettingDirection.Create();
		CStatePCSettingVelocity.Create();
		CStatePCMoving.Create();
		CStatePCStopping.Create();
		CStatePCAccelerating.Create();
		CStateMoving.Create();
		CStateStopping.Create();
		CStatePAAccelerating.Create();
		CStatePRAccelerating.Create();
		CStateGettingFace.Create();
		CStateGettingMotorStatus.Create();
		CStateGettingTemperatures.Create();
		CStateGettingBatteryState.Create();
		CStateSettingImageZoom.Create();
		CStateSettingImageBrightness.Create();
		CStateGettingImageSnap.Create();
		CStatePrePoweringOff.Create();
		CStatePoweringOff.Create();
		CStateGettingValue.Create();
		CStateSettingValue.Create();

		// The machine always starts in the created state, which is also the first one built above.
		return(CStateCreated.getInstance());
	}

	//! <summary>
    //! Defines and creates the actions
	//! </summary>
	//! <returns>Array with created actions.</returns>
	@Override
	protected Action[] CreateActions()
	{
		// Each action is bound to the same context and is later looked up by its ID through
		// GetAction. The three CActionSetValue instances differ only in value type and ID. For
		// example, CStateConfiguring fetches the ActionIntegerID one to set MotWhile to 0.
		return(new Action[] {
			new CActionConnectCommandChannel(_Context),
			new CActionDisconnectCommandChannel(_Context),
			new CActionConnectEventChannel(_Context),
			new CActionPingEventChannel(_Context),
			new CActionDisconnectEventChannel(_Context),
			new CActionPing(_Context),
			new CActionPin(_Context),
			new CActionPuk(_Context),
			new CActionImageSnap(_Context),
			new CActionSetImageMode(_Context),
			new CActionSetImageBrightness(_Context),
			new CActionSetImageZoom(_Context),
			new CActionMeasureIncline(_Context),
			new CActionMeasureAngle(_Context),
			new CActionMeasurePolar(_Context),
			new CActionSetLevelMode(_Context),
			new CActionSetLaserMode(_Context),
			new CActionSetPositionVelocity(_Context),
			new CActionSetPositionDirection(_Context),
			new CActionPositionAbsolute(_Context),
			new CActionPositionRelative(_Context),
			new CActionPositionGo(_Context),
			new CActionPositionStop(_Context),
			new CActionGetMotorStatus(_Context),
			new CActionGetTemperature(_Context),
			new CActionGetBatteryState(_Context),
			new CActionGetFace(_Context),
			new CActionPowerOff(_Context),
			new CActionGetValue(_Context),
			new CActionSetValue<Integer>( CActionSetValue.ActionIntegerID, _Context ),
			new CActionSetValue<Double> ( CActionSetValue.ActionDoubleID, _Context ),
			new CActionSetValue<String> ( CActionSetValue.ActionStringID, _Context )
		});
	}

	/**
	 * Nulls every state singleton, and only afterwards signals and then synchronizes with
	 * _StepSyncObj inherited from StateMachineEngine. As a result, the release happens after no
	 * state is reachable through getInstance any more.
	 */
	@Override
	public void DeleteStateMachine()
	{
		CStateCreated.Delete();
		CStateTerminated.Delete();
		CStateDisconnected.Delete();
		CStateDisconnectingCommandChannel.Delete();
		CStateConnectingCommandChannel.Delete();
		CStateDisconnectingEventChannel.Delete();
		CStateConnectingEventChannel.Delete();
		CStatePingingEventChannel.Delete();
		CStateGettingBrand.Delete();
		CStateGettingDeviceType.Delete();
		CStateSecurityGettingPinStatus.Delete();
		CStateSecurityPinRequired.Delete();
		CStateSecurityPukRequired.Delete();
		CStateSecurityLocked.Delete();
		CStateSecurityCheckingPin.Delete();
		CStateSecurityCheckingPuk.Delete();
		CStateInitSettingMotorPolling.Delete();
		CStateInitGettingSerialNumber.Delete();
		CStateInitGettingEquipmentNumber.Delete();
		CStateInitGettingWlanChannelNumber.Delete();
		CStateInitGettingOperationHours.Delete();
		CStateInitGettingSystemErrors.Delete();
		CStateInitGettingSystemWarnings.Delete();
		CStateInitGettingLevelSensitivity.Delete();
		CStateInitGettingBatteryState.Delete();
		CStateInitSettingLaserMode.Delete();
		CStateInitSettingImageMode.Delete();
		CStateInitSettingImageBrightness.Delete();
		CStateInitSettingImageZoom.Delete();
		CStateInitUnlockingCompensator.Delete();
		CStateInitMeasuringAngle.Delete();
		CStateInitialized.Delete();
		CStateReady.Delete();
		CStateProcessingPin.Delete();
		CStateProcessingPuk.Delete();
		CStateProcessingPinStatus.Delete();
		CStateSettingLevelMode.Delete();
		CStateCalibratingLevelSensor.Delete();
		CStateOffLevel.Delete();
		CStatePinging.Delete();
		CStateSettingImageMode.Delete();
		CStateSettingLaserMode.Delete();
		CStateGettingLevelStatus.Delete();
		CStateMeasuringIncline.Delete();
		CStateMeasuringAngle.Delete();
		CStateMeasuringPolar.Delete();
		CStateTerminatingProcessing.Delete();
		CStateSettingPositionVelocity.Delete();
		CStateSettingPositionDirection.Delete();
		CStatePCSettingDirection.Delete();
		CStatePCSettingVelocity.Delete();
		CStatePCMoving.Delete();
		CStatePCStopping.Delete();
		CStatePCAccelerating.Delete();
		CStateMoving.Delete();
		CStateStopping.Delete();
		CStatePAAccelerating.Delete();
		CStatePRAccelerating.Delete();
		CStateGettingFace.Delete();
		CStateGettingMotorStatus.Delete();
		CStateGettingTemperatures.Delete();
		CStateGettingBatteryState.Delete();
		CStateSettingImageZoom.Delete();
		CStateSettingImageBrightness.Delete();
		CStateGettingImageSnap.Delete();
		CStatePrePoweringOff.Delete();
		CStatePoweringOff.Delete();
		CStateGettingValue.Delete();
		CStateSettingValue.Delete();

		_StepSyncObj.SignalCompletion();
		_StepSyncObj.Synchronize();
	}

	/**
	 * Both casts require the context to be a CSensorImplementation and every state to be a
	 * CStateSensor. For example, entering CStateConnectingCommandChannel publishes
	 * SensorState.Connecting, while CStateConfiguring subclasses that do not override
	 * GetExternalState publish Disconnected.
	 */
	@Override
	protected void OnStateChange(State state, Object[] params )
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context;
		SensorInterface si = (SensorInterface)implementation.GetInterface();

		implementation.getLogger().Debug( "StateChange: " + state.toString() );

		CStateSensor sensor = (CStateSensor)state;
		si.getAccessibleSensorData().setState( sensor.GetExternalState() );
	}

	/**
	 * Runs the base cleanup first, then lets the inherited AttachException handle each of the five
	 * objects. Because AttachException may replace the reference, each field is wrapped in a
	 * RefObject and read back from argValue. Unlike the accessors, this method does not lock on
	 * the engine.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void Cleanup( ExceptionCleanup exceptionCleanup )
	{
		super.Cleanup( exceptionCleanup );

		// Order: level changed, calibration, then both, horizontal and vertical stop.
		RefObject tmpLevelChangedSyncObj = new RefObject( _LevelChangedSyncObj );
		AttachException( tmpLevelChangedSyncObj, exceptionCleanup );
		_LevelChangedSyncObj = (SyncObject)tmpLevelChangedSyncObj.argValue;

		RefObject tmpCalibrationSyncObj = new RefObject( _CalibrationSyncObj );
		AttachException( tmpCalibrationSyncObj, exceptionCleanup );
		_CalibrationSyncObj = (SyncObject)tmpCalibrationSyncObj.argValue;

		RefObject tmpStopBSyncObj = new RefObject( _StopBSyncObj );
		AttachException( tmpStopBSyncObj, exceptionCleanup );
		_StopBSyncObj = (SyncObject)tmpStopBSyncObj.argValue;

		RefObject tmpStopHSyncObj = new RefObject( _StopHSyncObj );
		AttachException( tmpStopHSyncObj, exceptionCleanup );
		_StopHSyncObj = (SyncObject)tmpStopHSyncObj.argValue;

		RefObject tmpStopVSyncObj = new RefObject( _StopVSyncObj );
		AttachException( tmpStopVSyncObj, exceptionCleanup );
		_StopVSyncObj = (SyncObject)tmpStopVSyncObj.argValue;
	}

	/**
	 * Objects already in the array are signalled and synchronized first. The array is then emptied
	 * and refilled with the current level-changed object, if any, so afterwards it holds zero or
	 * one element. The field itself is kept until ClearLevelChangedSyncObj runs.
	 */
	public final void GetLevelChangedSyncObjToSignal(RefObject<SyncObjArray> objsToSignal)
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context;

		// signal and synchronize with current level changed synch object to take measurement
		objsToSignal.argValue.SignalCompletion();
		objsToSignal.argValue.Synchronize();

		// clear all synchronization objects
		objsToSignal.argValue.clear();

		// get new level changed synch object to wait on
		AddLevelChangedSyncObjToSignal(objsToSignal);
	}

	/**
	 * Same signal, synchronize, clear and refill sequence as for the level change, but refilled
	 * with the current calibration object.
	 */
	public final void GetCalibrationFinishedSyncObjToSignal(RefObject<SyncObjArray> objsToSignal)
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context;

		// signal and synchronize with current calibration synch objects
		objsToSignal.argValue.SignalCompletion();
		objsToSignal.argValue.Synchronize();

		// clear all synchronization objects
		objsToSignal.argValue.clear();

		// get new calibration synch object to wait on
		AddCalibrationSyncObjToSignal(objsToSignal);
	}

	/**
	 * A null field adds nothing, so the array can stay empty when no caller is waiting. The lock
	 * keeps a concurrent setter from swapping the object between the null check and the add.
	 */
	public final void AddLevelChangedSyncObjToSignal(RefObject<SyncObjArray> objsToSignal)
	{
		synchronized( this )
		{
			if( _LevelChangedSyncObj != null )
				objsToSignal.argValue.add(_LevelChangedSyncObj);
		}
	}

	/**
	 * Private; it is reached only through GetCalibrationFinishedSyncObjToSignal.
	 */
	private void AddCalibrationSyncObjToSignal(RefObject<SyncObjArray> objsToSignal)
	{
		synchronized( this )
		{
			if( _CalibrationSyncObj != null )
				objsToSignal.argValue.add(_CalibrationSyncObj);
		}
	}

	/**
	 * Signals and synchronizes the objects gathered for the previous stop, empties the array, and
	 * then collects the waiters for the axis that has just stopped.
	 */
	public final void GetStopSyncObjsToSignal( PositioningAxis cAxis, RefObject<SyncObjArray> objsToSignal)
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context;

		// signal and synchronize with current stop synch objects
		objsToSignal.argValue.SignalCompletion();
		objsToSignal.argValue.Synchronize();

		// clear all synchronization objects
		objsToSignal.argValue.clear();

		// get new stop synch objects to wait on
		AddStopSyncObjsToSignal(cAxis, objsToSignal);
	}

	/**
	 * The client object from AddClientSyncObjToSignal is added only when positioning as a whole is
	 * finished. That is the case for Both, or when one axis stops while the other is already
	 * Stopped. Example: Vertical with the horizontal axis Stopped adds the client object plus
	 * _StopVSyncObj, or _StopBSyncObj if _StopVSyncObj is null. With the horizontal axis still
	 * moving, it adds just the axis object.
	 */
	public final void AddStopSyncObjsToSignal( PositioningAxis cAxis, RefObject<SyncObjArray> objsToSignal)
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context;
		synchronized( this )
		{
			// the client sync object is signalled once both axes are stopped
			boolean bUnspecifiedParameter = cAxis == PositioningAxis.Both || (
				cAxis == PositioningAxis.Vertical && implementation.IsAxisInState(PositioningAxis.Horizontal, AxisState.Stopped)) || (
				cAxis == PositioningAxis.Horizontal && implementation.IsAxisInState(PositioningAxis.Vertical, AxisState.Stopped) );

			if(bUnspecifiedParameter)
				AddClientSyncObjToSignal( objsToSignal );

			// get new stop synch objects to wait on
			switch( cAxis )
			{
				// A per-axis waiter takes precedence. Without one, _StopBSyncObj is added here, so
				// it is signalled as soon as this single axis stops.
				case Horizontal:
					if( _StopHSyncObj != null )
						objsToSignal.argValue.add( _StopHSyncObj );
					else
						if( _StopBSyncObj != null )
							objsToSignal.argValue.add( _StopBSyncObj );
					break;

				case Vertical:
					if( _StopVSyncObj != null )
						objsToSignal.argValue.add( _StopVSyncObj );
					else
						if( _StopBSyncObj != null )
							objsToSignal.argValue.add( _StopBSyncObj );
					break;

				// A stop of both axes adds only _StopBSyncObj, never the per-axis objects.
				case Both:
					if( _StopBSyncObj != null )
						objsToSignal.argValue.add( _StopBSyncObj );
					break;
			}
		}
	}

	/**
	 * Fields are matched by reference against the signalled objects and nulled, so later Add calls
	 * skip resolved waiters. The continue statements mean one element clears at most one field,
	 * checked in the order both, horizontal, vertical. For example, an object stored in both
	 * _StopBSyncObj and _StopHSyncObj would clear only _StopBSyncObj.
	 */
	public final synchronized void ClearStopSyncObjs(SyncObjArray objsToResolve )
	{
		for(SyncObject cObj : objsToResolve)
		{
			if( cObj == _StopBSyncObj )
			{
				_StopBSyncObj = null;
				continue;
			}

			if( cObj == _StopHSyncObj )
			{
				_StopHSyncObj = null;
				continue;
			}

			if( cObj == _StopVSyncObj )
				_StopVSyncObj = null;
		}
	}

	/**
	 * Clears the field only if the very same object appears in the array. Other objects, or an
	 * empty array, leave it untouched.
	 */
	public final synchronized void ClearLevelChangedSyncObj(SyncObjArray objsToResolve )
	{
		for(SyncObject cObj : objsToResolve)
		{
			if( cObj != _LevelChangedSyncObj )
				continue;

			_LevelChangedSyncObj = null;
		}
	}

	/**
	 * Reference match as for the level change. A calibration object not in the array stays
	 * pending.
	 */
	public final synchronized void ClearCalibrationSyncObj(SyncObjArray objsToResolve )
	{
		for(SyncObject cObj : objsToResolve)
		{
			if( cObj != _CalibrationSyncObj )
				continue;

			_CalibrationSyncObj = null;
		}
	}
}
