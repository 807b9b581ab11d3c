package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.ESystemMessage;
import leica.disto.api.EventInterface.SensorEventCalibration;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.ESystemWarning;

/**
 * Entered while the level sensor calibrates; the command result is produced when
 * CalibrationFinished arrives.
 */
public class CStateCalibratingLevelSensor extends CStateProcessing
{
	private static CStateCalibratingLevelSensor _Instance;

	//! <summary>
	//! Gets an instance.
	//! </summary>
	public static CStateCalibratingLevelSensor getInstance(){return(_Instance);}

	//! <summary>
	//! Creates the state instance.
	//! </summary>
	public static void Create()
	{
		_Instance = new CStateCalibratingLevelSensor();
	}

	//! <summary>
	//! Deletes the state instance.
	//! </summary>
	public static void Delete()
	{
		_Instance = null;
	}

	//! <summary>
	//! Applies the received calibration result and continues measuring the angle.
	//! </summary>
	//! <param name="context">Current state machine context.</param>
	//! <param name="calibration">Sensor event calibration.</param>
	@Override
	public boolean CalibrationFinished( StateMachineContext context, SensorEventCalibration calibration )
	{
		CSensorImplementation implementation = (CSensorImplementation)context;
		CCommandSensor commandContext = (CCommandSensor)context.GetCurrentCommandContext();

		// create final result
		commandContext.AssembleResult(new Response(ECommand.LevelMode, calibration.getErrorCode()));

		// log potential error
		if(calibration.IsError())
            implementation.getLogger().Warn(String.format("[lm C] failed with error @E%04d", calibration.getErrorCode()));

		// continue measuring angle
		context.ChangeState( CStateMeasuringAngle.getInstance(), context.GetAction(CActionMeasureAngle.ActionID) );

		// True marks the event as consumed.
		return(true);
	}

	//! <summary>
	//! Stays in the current state.
	//! </summary>
	//! <param name="context">Current state machine context.</param>
	//! <param name="message">Sensor event system message.</param>
	@Override
	public boolean SystemMessage( StateMachineContext context, SensorEventSystemMessage message )
	{
		CSensorImplementation implementation = (CSensorImplementation)context;
		CSensorStateMachineEngine stateMachineEngine = (CSensorStateMachineEngine)context.GetStateMachineEngine();
		CCommandSensor commandContext = (CCommandSensor)context.GetCurrentCommandContext();

		// true if no calibration synch object is set
		boolean bReentrantSystemMessage = !(stateMachineEngine.getCalibrationSyncObj() != null);

		// update state
		implementation.UpdateSystemMessage(message);

		if(message.getMessageType() == ESystemMessage.Warning)
		{
			if(message.GetSystemWarning() == ESystemWarning.LevelSensorCalibrating)
			{
				// level sensor is active
				context.ChangeState(this);
			}
			else
			{
				// log unhandled system warning
                implementation.getLogger().Warn(String.format("unhandled system event (state=%1$s type=%2$s bit=%3$s) processed in state StateCalibratingLevelSensor",
                        ((Boolean)message.getMessageSet()).toString(), message.getMessageType().toString(), message.getBitNumber()));

				// stay in current state
                context.ChangeState(this);
			}
		}
		else
		{
			// log unhandled system message
			implementation.getLogger().Warn(String.format("unhandled system event (state=%1$s type=%2$s bit=%3$s) processed in state StateCalibratingLevelSensor",
                    ((Boolean)message.getMessageSet()).toString(), message.getMessageType().toString(), message.getBitNumber()));

			// stay in current state
            context.ChangeState(this);
		}

		return(bReentrantSystemMessage);
	}
}
