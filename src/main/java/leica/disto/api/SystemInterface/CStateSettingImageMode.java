/*
 * Waits up to the TCP timeout for the reply to a set-image-mode command. On success it records the
 * mode on the sensor and starts the UDP client when live image is enabled. It then closes the
 * action and restores the state saved in the context's history, and an error reply is logged but
 * still restores history. A timeout raises ExceptionTimeout, and an untranslatable reply closes
 * the action and raises ExceptionCleanupStop without logging. Other runtime errors are logged,
 * abort the interpreter and raise ExceptionCleanupInitialize.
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
import leica.disto.api.HardwareInterface.ImageMode;

/**
 * Class implementing setting image mode mode state.
 */
public class CStateSettingImageMode extends CStateProcessing
{
	/**
	 * Instances of states.
	 */
	private static CStateSettingImageMode _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSettingImageMode getInstance()
	{
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSettingImageMode();
	}
	
	/**
	 * Deletes instance of the state.
	 */
	public static void Delete()
	{
		_Instance = null;
	}

	/**
	 * Entry point for the state.
	 */
	public void Do(StateMachineContext context, Object[] args)
	{
		CSensorImplementation sensorImplementation = (CSensorImplementation)context;
		CActionSetImageMode actionSetImageMode = (CActionSetImageMode)context.GetAction(CActionSetImageMode.ActionID);
		SyncObjectTyped syncObjectHeardTyped = (SyncObjectTyped)actionSetImageMode.GetServerSyncObj();

		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		try {
			EInterruptReason reason = context.WaitOnActionDone(syncObjectHeardTyped,
					67, sensorImplementation.getTcpTimeout());
			if (reason == EInterruptReason.ActionsDone) {
				Response response = sensorImplementation.getCommandInterpreter().Translate(syncObjectHeardTyped);

				commandSensor.AssembleResult(response);

				//if the server returned no error
				if (!response.getIsError()) {
					// The mode is stored before the UDP client starts. Only LiveImageEnabled
					// starts the client, and no mode stops it here.
					sensorImplementation.UpdateImageMode(actionSetImageMode.getImageMode());

					//if live image is enabled we must also start udp to handle live image
					if (actionSetImageMode.getImageMode() == ImageMode.LiveImageEnabled) {
						sensorImplementation.StartUdpClient();
					}
				}
				else {
					sensorImplementation.getLogger().Warn(String.format("image mode %1$s failed with error @E%2$04d",
							actionSetImageMode.getImageMode().toString(), Integer.valueOf(response.getErrorCode())));
				}

				actionSetImageMode.Done();

				// This returns to the state in history rather than to the fixed ready state the
				// brightness state uses.
				context.RestoreHistory();
			}
			else if (reason == EInterruptReason.Timeout) {
				sensorImplementation.getLogger().Error(String.format("image mode %1$s timed out after %2$sms", actionSetImageMode.getImageMode().toString(), sensorImplementation.getTcpTimeout()));
				throw new ExceptionTimeout();
			}
		} catch (ExceptionCommandInterface cie) {
			// This path closes the action without logging, unlike the timeout and general failure
			// paths.
			actionSetImageMode.Done();
			throw new ExceptionCleanupStop(cie);
		} catch (RuntimeException re) {
			sensorImplementation.getLogger().Error("image mode failed", re);
			actionSetImageMode.Done();
			// The interpreter is aborted only for general runtime failures, not for a bad reply.
			sensorImplementation.getCommandInterpreter().Abort();
			throw new ExceptionCleanupInitialize(re);
		}
	}
}
