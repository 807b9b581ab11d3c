/*
 * Handles an initialization step that sends an integer value to the device and waits for the
 * reply. An error reply is only logged. The step then reuses the shared get-value action, points
 * it at the WLAN channel identifier and hands it to CStateInitGettingWlanChannelNumber. Timeouts
 * and command or runtime exceptions end the step through the cleanup exceptions of the
 * initializing base.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CStateInitSettingMotorPolling extends CStateInitializing
{
	private static CStateInitSettingMotorPolling _Instance;
	public static CStateInitSettingMotorPolling getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateInitSettingMotorPolling(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		// Looked up by ActionIntegerID, so the pending action must have been registered under that
		// ID before this state runs.
		final CActionSetValue action = (CActionSetValue) state.GetAction( CActionSetValue.ActionIntegerID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();

		try
		{
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, impl.getTcpTimeout() );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response response = impl.getCommandInterpreter().Translate( sync );

				// An error reply is logged at error level but does not change the path: the next
				// state is entered either way.
				if ( response.getIsError() )
				{
					impl.getLogger().Error( String.format( "set value %1$s:%2$s failed with error @E%3$04d"
						, action.getDataID()
						, action.getValue()
						, response.getErrorCode() ) );
				}

				action.Done();

				// get the channel number
				final CActionGetValue gv = (CActionGetValue) state.GetAction( CActionGetValue.ActionID );
				// The get-value action is shared, so its identifier is overwritten here before it
				// becomes the next state's parameter.
				gv.setID( EDataIdentifier.WlanChannel );
				state.ChangeState( CStateInitGettingWlanChannelNumber.getInstance(), gv );
			}
			else
			{
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "set value %1$s:%2$s timed out after %3$sms"
						, action.getDataID()
						, action.getValue()
						, impl.getTcpTimeout() ) );
					throw new ExceptionTimeout();
				}
			}
		}
		catch ( final ExceptionCommandInterface eci )
		{
			action.Done();

			throw new ExceptionCleanupStop( eci );
		}
		catch ( final RuntimeException rx )
		{
			// clean up the command interface
			impl.getLogger().Error( String.format( "set value %1$s:%2$s failed", action.getDataID(), action.getValue() ), rx );
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
