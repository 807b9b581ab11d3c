/*
 * Serves as the shared base for the initialization states, reporting the external state
 * Initializing and defining how initialization reacts to failures. A CleanupInitialize request or
 * a lost device connection stops channel monitoring and moves to disconnecting the command
 * channel. A CleanupStop request only logs and re-enters CStateInitialized.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.SensorState;

public abstract class CStateInitializing extends CStateSensor
{
	@Override public void CleanupInitialize( final StateMachineContext state, final RuntimeException eci )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final Object currentState = state.GetStateMachineEngine().GetCurrentState();

		impl.getLogger().Warn( String.format( "handling CleanupInitialize in state %1$s due to error", currentState ), eci );

		// start disconnecting from Api device
		_DoDisconnect( state );
	}

	@Override public void CleanupStop( final StateMachineContext state, final RuntimeException eci )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final Object currentState = state.GetStateMachineEngine().GetCurrentState();

		impl.getLogger().Warn( String.format( "handling CleanupStop in state %1$s due to error", currentState ), eci );

		// Entered without parameters, so CStateInitialized uses a hint of 0 and routes by the
		// warning flags alone.
		state.ChangeState( CStateInitialized.getInstance() );
	}

	@Override public void DeviceConnectionLost( final StateMachineContext state )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final Object currentState = state.GetStateMachineEngine().GetCurrentState();

		impl.getLogger().Warn( String.format( "handling DeviceConnectionLost in state %1$s", currentState ) );

		// start disconnect
		_DoDisconnect( state );
	}

	@Override public SensorState GetExternalState()
	{
		// Subclasses report Initializing to callers unless they override this.
		return SensorState.Initializing;
	}

	/**
	 * start disconnecting from Api device
	 * 
	 * @param state
	 */
	private void _DoDisconnect( final StateMachineContext state )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;

		// The disconnect state change sits in finally, so it happens even if stopping channel
		// monitoring throws; that error is logged and swallowed.
		try
		{
			// clean up subsystems
			impl.StopChannelMonitoring();
		}
		catch ( final RuntimeException rx )
		{
			// log only and ignore further errors
			impl.getLogger().Error( "error while shutting down subsystem services!", rx );
		}
		finally
		{
			// disconnect the command channel
			state.ChangeState( CStateDisconnectingCommandChannel.getInstance(), state.GetAction( CActionDisconnectCommandChannel.ActionID ) );
		}
	}
}
