/*
 * Completes an angle measurement by waiting for the measure-angle reply and storing the angles in
 * the sensor on success. The response goes to the current command, so the caller gets the result
 * or the error, and the state returns to CStateReady. A timeout is logged and raised.
 * Command-interface errors raise CleanupStop, and other runtime errors abort the interpreter and
 * raise CleanupInitialize.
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
import leica.disto.api.GeoMath.SensorDirection;

public class CStateMeasuringAngle extends CStateMeasuring
{
	private static CStateMeasuringAngle _Instance;
	public static CStateMeasuringAngle getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateMeasuringAngle(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final CActionMeasureAngle action = (CActionMeasureAngle) state.GetAction( CActionMeasureAngle.ActionID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();
		// The command that started this measurement; it receives the response whether or not the
		// reply is an error.
		final CCommandSensor cmd = (CCommandSensor) state.GetCurrentCommandContext();

		try
		{
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, impl.getTcpTimeout() );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response resp = impl.getCommandInterpreter().Translate( sync );

				if ( !resp.getIsError() )
				{
					// Cast only on success; an error reply skips UpdateAngles, so the stored
					// angles are not touched.
					impl.UpdateAngles( (SensorDirection) resp.getResult() );
				}
				else
				{
					impl.getLogger().Warn( String.format( "measure angle failed with error @E%04d", resp.getErrorCode() ) );
				}

				cmd.AssembleResult( resp );

				// Released after AssembleResult, so the command has its result before the action
				// is marked done.
				action.Done();

				// fine - we are ready again
				state.ChangeState( CStateReady.getInstance() );
			}
			else
			{
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "measure angle timed out after %1$sms", impl.getTcpTimeout() ) );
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
			impl.getLogger().Error( "measure angle failed", rx );
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
