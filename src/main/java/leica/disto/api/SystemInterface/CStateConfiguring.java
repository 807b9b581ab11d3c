package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.EDeviceType;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Base for connection and setup states: any failure or connection loss tears down both channels
 * and falls back to StateDisconnected.
 */
public abstract class CStateConfiguring extends CStateSensor
{
	//! <summary>
	//! Removes the connections and changes the state to StateDisconnected.
    //! </summary>
    //! <param name="context">Current state machine context.</param>
	@Override
	public void DeviceConnectionLost( StateMachineContext context )
	{
		// Losing the device while configuring is handled the same way as a cleanup failure.
		_DoDisconnect(context);
	}

	//! <summary>
	//! Removes the connections and changes state to StateDisconnected.
	//! </summary>
	//! <param name="context">Current context.</param>
	//! <param name="exception">Current exception.</param>
	@Override
	public void CleanupInitialize( StateMachineContext context, RuntimeException exception )
	{
		CSensorImplementation implementation = (CSensorImplementation)context;

		// inform about error
		implementation.getLogger().Warn(String.format("handling CleanupInitialize in state %1$s due to error", context.GetStateMachineEngine().GetCurrentState()) , exception);

		_DoDisconnect(context);
	}

	//! <summary>
	//! Removes the connections and changes state to StateDisconnected.
	//! </summary>
	//! <param name="context">Current context.</param>
	//! <param name="exception">Current exception.</param>
	@Override
	public void CleanupStop( StateMachineContext context, RuntimeException exception )
	{
		CSensorImplementation implementation = (CSensorImplementation)context;

		// inform about error
		implementation.getLogger().Warn(String.format("handling CleanupStop in state %1$s due to error", context.GetStateMachineEngine().GetCurrentState()), exception);

		_DoDisconnect(context);
	}

	//! <summary>
	//! Gets the <see cref="SensorState"/> associated with the current state.
	//! </summary>
	@Override
	public SensorState GetExternalState()
	{
		return(SensorState.Disconnected);
	}

	//! <summary>
	//! Disconnects from device.
	//! </summary>
	private void _DoDisconnect( StateMachineContext context )
	{
		CSensorImplementation implementation = (CSensorImplementation)context;

		// Any RuntimeException from stopping monitoring or removing either channel is only logged;
		// a failure on the command channel skips removal of the event channel.
		try
		{
			implementation.StopChannelMonitoring();
			implementation.getConnector().RemoveConnection( implementation.getCommandChannel() );
			implementation.getConnector().RemoveConnection( implementation.getEventChannel() );
		}
		catch(RuntimeException exRemoveConnection)
		{
			implementation.getLogger().Error("failed to remove connection", exRemoveConnection);
		}
		finally
		{
			// The move to StateDisconnected happens in finally, so it is reached even when
			// removing a connection throws.
			context.ChangeState( CStateDisconnected.getInstance() );
		}
	}

	//! <summary>
    //! Ignored while configuring.
	//! </summary>
	@Override
	public void GetValue(StateMachineContext context, EDataIdentifier identifier)
    {
	}

	//! <summary>
    //! Ignored while configuring.
	//! </summary>
	@Override
	public void GetBatteryState(StateMachineContext context)
    {
    }

	//! <summary>
    //! Inits sensor after connect.
	//! </summary>
	protected final void StartSensorInit(StateMachineContext context)
	{
		CSensorImplementation implementation = (CSensorImplementation)context;

		if(implementation.getSensorInitEnabled())
		{
			// LD5+ devices begin setup by reading the serial number; other devices begin by
			// switching motor polling off (MotWhile = 0).
			if(implementation.getDeviceType() == EDeviceType.DistoLd5Plus)
			{
				// start init by reading the serial number
				CActionGetValue actionGetValue = (CActionGetValue)context.GetAction( CActionGetValue.ActionID );
				actionGetValue.setID( EDataIdentifier.SN );
				context.ChangeState( CStateInitGettingSerialNumber.getInstance(), actionGetValue );
			}
			else
			{
				// start init by setting motor polling
				CActionSetValue actionSetValue = (CActionSetValue)context.GetAction( CActionSetValue.ActionIntegerID );
				actionSetValue.setDataID( EDataIdentifier.MotWhile );
				actionSetValue.setValue( 0 );
				context.ChangeState(CStateInitSettingMotorPolling.getInstance(), actionSetValue);
			}
		}
		else
		{
			// With sensor setup disabled, every init step is skipped.
			context.ChangeState(CStateInitialized.getInstance());
		}
	}
}
