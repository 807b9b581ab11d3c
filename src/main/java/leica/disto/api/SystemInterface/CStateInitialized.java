/*
 * Acts as the final initialization state: it starts data monitoring, then routes to the off-level,
 * level-status, level-calibration or ready state using an optional error-code hint and the
 * sensor's warning flags.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.SensorError;

public class CStateInitialized extends CStateInitializing
{
	private static CStateInitialized _Instance;
	public static CStateInitialized getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateInitialized(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final SensorInterface intf = (SensorInterface) impl.GetInterface();
		int hint = 0;

		// The hint is optional; with null or empty parameters it stays 0 and only the warning
		// flags decide.
		if ( parameters != null && parameters.length > 0 )
		{
			hint = (Integer) parameters[0];
		}

		// start sensor monitoring
		impl.StartDataMonitoring();

		// compute next state from the hint and the level sensor warnings
		if ( hint != SensorError.LevOutOfWorkingRange
			&& !intf.getSensorData().IsSet( ESystemWarning.OffLevel ) )
		{
			// Reached only when the sensor is within level range; the initializing check below
			// covers both the hint and the warning flag.
			if ( hint != SensorError.LevelSensorInitializing
				&& !intf.getSensorData().IsSet( ESystemWarning.LevelSensorInitializing ) )
			{
				// no init necessary - continue with level actions
				if ( intf.getSensorData().IsSet( ESystemWarning.LevelSensorCalibrating ) )
				{
					impl.UpdateLevelMode( LevelMode.Enabled );
					state.ChangeState( CStateCalibratingLevelSensor.getInstance() );
				}
				else
				{
					// fine - we are ready for processing
					state.ChangeState( CStateReady.getInstance() );
				}
			}
			else
			{
				// we have to finish level sensor initialization
				impl.UpdateLevelMode( LevelMode.Enabled );
				state.ChangeState( CStateGettingLevelStatus.getInstance() );
			}
		}
		else
		{
			// An out-of-range hint leads here even if the OffLevel warning is clear;
			// CStateInitSettingImageZoom passes no hint, so on that path only the flag counts.
			impl.UpdateLevelMode( LevelMode.Enabled );
			state.ChangeState( CStateOffLevel.getInstance() );
		}
	}
}
