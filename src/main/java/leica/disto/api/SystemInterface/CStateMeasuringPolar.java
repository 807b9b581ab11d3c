/*
 * Completes a polar measurement by waiting for the measure-polar reply, stamping a returned point
 * with the sensor's serial number and passing the response to the requesting command. Error
 * replies are logged, and the state returns to CStateReady. The wait uses the TCP timeout, or a
 * separate LD5+ timeout on that device type, and the same value appears in the timeout log.
 * Failures leave through CleanupStop or CleanupInitialize.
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
import leica.disto.api.GeoMath.SensorPoint;
import leica.disto.api.HardwareInterface.EDeviceType;

public class CStateMeasuringPolar extends CStateMeasuring
{
	private static CStateMeasuringPolar _Instance;
	public static CStateMeasuringPolar getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateMeasuringPolar(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final SensorInterface intf = (SensorInterface) impl.GetInterface();
		final CActionMeasurePolar action = (CActionMeasurePolar) state.GetAction( CActionMeasurePolar.ActionID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();
		final CCommandSensor cmd = (CCommandSensor) state.GetCurrentCommandContext();

		// the LD5+ uses its own timeout for polar measurements
		int timeout = impl.getTcpTimeout();

		// For example, on a DistoLd5Plus the wait uses getLd5PlusMeasurePolarTimeout instead of
		// getTcpTimeout; every other device type keeps the TCP value.
		if ( impl.getDeviceType() == EDeviceType.DistoLd5Plus )
		{
			timeout = impl.getLd5PlusMeasurePolarTimeout();
		}

		try
		{
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, timeout );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response resp = impl.getCommandInterpreter().Translate( sync );
				// The instanceof test yields null for an error reply or any result that is not a
				// point, so the serial number is only set on an actual SensorPoint.
				final SensorPoint pt = resp.getResult() instanceof SensorPoint ? (SensorPoint) resp.getResult() : null;

				if ( pt != null )
				{
					pt.setSensorSerialNumber( intf.getAccessibleSensorData().getSerialNumber() );
				}

				// The point is stamped before this call, so the response handed to the command
				// already carries the serial number.
				cmd.AssembleResult( resp );

				if ( !resp.getIsError() )
				{
					// nothing to process when successful
				}
				else
				{
					impl.getLogger().Warn( String.format( "measure polar failed with error @E%04d", resp.getErrorCode() ) );
				}

				action.Done();

				// fine - we are ready for processing
				state.ChangeState( CStateReady.getInstance() );
			}
			else
			{
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "measure polar timed out after %1$sms", timeout ) );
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
			impl.getLogger().Error( "measure polar failed", rx );
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
