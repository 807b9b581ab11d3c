/*
 * Completes the image-zoom step of sensor initialization by waiting for the zoom command's reply
 * and, on success, recording the new zoom in the sensor data. It then picks the next
 * initialization state. If the sensor reports it is off level, or its level sensor is still
 * initializing or calibrating, level mode is enabled and initialization ends in CStateInitialized;
 * otherwise an angle measurement follows. Failures end the step through cleanup exceptions that
 * the initializing base state handles.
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
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.LevelMode;

public class CStateInitSettingImageZoom extends CStateInitializing
{
	/**
	 * Single shared instance; getInstance returns null until Create runs and again after Delete.
	 */
	private static CStateInitSettingImageZoom _Instance;
	public static CStateInitSettingImageZoom getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateInitSettingImageZoom(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final SensorInterface intf = (SensorInterface) impl.GetInterface();
		final CActionSetImageZoom action = (CActionSetImageZoom) state.GetAction( CActionSetImageZoom.ActionID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();

		try
		{
			// Blocks until the zoom action's server sync object signals or the TCP timeout
			// elapses; any reason other than ActionsDone or Timeout falls through and returns with
			// no state change.
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, impl.getTcpTimeout() );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response response = impl.getCommandInterpreter().Translate( sync );

				if ( !response.getIsError() )
				{
					intf.getAccessibleSensorData().setImageZoom( action.getImageZoom() );
				}
				else
				{
					impl.getLogger().Warn( String.format( "image zoom %1$s failed with error @E%2$04d"
						, action.getImageZoom().toString()
						, response.getErrorCode() ) );
				}

				// Reached on both the success and the error path, so the step continues even when
				// the device rejects the zoom.
				action.Done();

				// continue initialization depending on the level sensor state
				if ( intf.getSensorData().IsSet( ESystemWarning.OffLevel )
					|| intf.getSensorData().IsSet( ESystemWarning.LevelSensorInitializing )
					|| intf.getSensorData().IsSet( ESystemWarning.LevelSensorCalibrating ) )
				{
					// continue with level handling
					impl.UpdateLevelMode( LevelMode.Enabled );
					// Called without parameters, so CStateInitialized sees a hint of 0 and decides
					// only from the warning flags.
					state.ChangeState( CStateInitialized.getInstance() );
				}
				else
				{
					// continue with angle measure
					state.ChangeState( CStateInitMeasuringAngle.getInstance(), state.GetAction( CActionMeasureAngle.ActionID ) );
				}
			}
			else
			{
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "image zoom %1$s timed out after %2$sms"
						, action.getImageZoom().toString()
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
			impl.getLogger().Error( String.format( "image zoom %1$s failed", action.getImageZoom().toString() ), rx );
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
