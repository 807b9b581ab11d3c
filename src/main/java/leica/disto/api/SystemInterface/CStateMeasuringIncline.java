/*
 * Completes an incline measurement by waiting up to the TCP timeout for the measure-incline reply
 * and passing the response straight to the command that requested it. Error replies are logged,
 * and the state returns to CStateReady. Unlike the angle state, it stores nothing in the sensor
 * itself. Timeouts are logged and raised, and failures leave through CleanupStop or
 * CleanupInitialize.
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

public class CStateMeasuringIncline extends CStateMeasuring
{
	private static CStateMeasuringIncline _Instance;
	public static CStateMeasuringIncline getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateMeasuringIncline(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final CActionMeasureIncline action = (CActionMeasureIncline) state.GetAction( CActionMeasureIncline.ActionID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();
		final CCommandSensor cmd = (CCommandSensor) state.GetCurrentCommandContext();

		try
		{
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, impl.getTcpTimeout() );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response resp = impl.getCommandInterpreter().Translate( sync );

				// Assembled before the error check, so the command receives error replies as well
				// as results.
				cmd.AssembleResult( resp );

				if ( !resp.getIsError() )
				{
					// nothing to process when successful
				}
				else
				{
					impl.getLogger().Warn( String.format( "measure inclinde failed with error @E%04d", resp.getErrorCode() ) );
				}

				action.Done();

				// fine - we are ready for processing
				state.ChangeState( CStateReady.getInstance() );
			}
			else
			{
				// Only a timeout is treated as a failure; other interrupt reasons return, leaving
				// the state and the action unchanged.
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "measure incline timed out after %1$sms", impl.getTcpTimeout() ) );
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
			impl.getLogger().Error( "measure incline failed", rx );
			// The action is released and the interpreter aborted before CleanupInitialize is
			// raised for the base state to disconnect.
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
