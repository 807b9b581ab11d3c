/*
 * Finishes initialization after a level-mode command: it waits for the device's reply, logs a
 * warning if the reply is an error, releases the action and enters CStateInitialized. The
 * parameters it received are passed on unchanged, so whatever the caller put in slot 0 reaches
 * CStateInitialized as its hint. Timeouts and exceptions leave through the base state's cleanup
 * paths.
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

public class CStateInitUnlockingCompensator extends CStateInitializing
{
	private static CStateInitUnlockingCompensator _Instance;
	public static CStateInitUnlockingCompensator getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateInitUnlockingCompensator(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final CActionSetLevelMode action = (CActionSetLevelMode) state.GetAction( CActionSetLevelMode.ActionID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();

		try
		{
			// Waits on the level-mode action's sync object for at most the TCP timeout; other
			// interrupt reasons return without a state change.
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, impl.getTcpTimeout() );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response response = impl.getCommandInterpreter().Translate( sync );

				if ( response.getIsError() )
				{
					impl.getLogger().Warn( String.format( "level mode %1$s failed with error @E%2$04d"
						, action.getLevelMode().toString()
						, response.getErrorCode() ) );
				}

				// Released on success and error replies alike, so an error reply still completes
				// initialization.
				action.Done();

				// finish initialization, passing the parameters on
				state.ChangeState( CStateInitialized.getInstance(), parameters );
			}
			else
			{
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "level mode %1$s timed out after %2$sms"
						, action.getLevelMode().toString()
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
			impl.getLogger().Error( String.format( "level mode %1$s failed", action.getLevelMode().toString() ), rx );
			// The interpreter is aborted only on this path; command-interface errors above skip
			// Abort and raise CleanupStop instead.
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
