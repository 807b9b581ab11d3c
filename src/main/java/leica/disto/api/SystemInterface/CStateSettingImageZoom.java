/*
 * Waits up to the TCP timeout for the reply to a set-image-zoom command and passes it to the
 * current command's result. On success it stores the zoom in the interface's accessible sensor
 * data, and on an error reply it logs a warning. It then closes the action and restores the
 * previous state from history. Failures are handled as in the image mode state: timeout, bad-reply
 * cleanup stop, and interpreter abort with cleanup initialize for other runtime errors.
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

/**
 * Class implementing setting image zoom mode state.
 */
public class CStateSettingImageZoom extends CStateProcessing
{
	/**
	 * Instances of states.
	 */
	private static CStateSettingImageZoom _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSettingImageZoom getInstance()
	{
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSettingImageZoom();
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
		CActionSetImageZoom actionSetImageZoom = (CActionSetImageZoom)context.GetAction(CActionSetImageZoom.ActionID);
		SyncObjectTyped syncObjectHeardTyped = (SyncObjectTyped)actionSetImageZoom.GetServerSyncObj();

		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		try {
			EInterruptReason reason = context.WaitOnActionDone(syncObjectHeardTyped,
					67, sensorImplementation.getTcpTimeout());
			if (reason == EInterruptReason.ActionsDone) {
				Response response = sensorImplementation.getCommandInterpreter().Translate(syncObjectHeardTyped);

				commandSensor.AssembleResult(response);

				//if the server returned no error
				if (!response.getIsError()) {
					((SensorInterface)sensorImplementation.GetInterface()).getAccessibleSensorData().setImageZoom(actionSetImageZoom.getImageZoom());
				}
				else {
					// %2$s does not pad the code, so error 5 is logged as @E5, unlike the
					// zero-padded @E0005 of the brightness and mode states.
					sensorImplementation.getLogger().Warn(String.format("image zoom %1$s failed with error @E%2$s",
							actionSetImageZoom.getImageZoom().toString(), response.getErrorCode()));
				}

				actionSetImageZoom.Done();

				// sensorImplementation is the context itself, cast, so this is the same history
				// restore that the image mode state makes through the context.
				sensorImplementation.RestoreHistory();
			}
			else if (reason == EInterruptReason.Timeout) {
				sensorImplementation.getLogger().Error(String.format("image zoom %1$s timed out after %2$sms", actionSetImageZoom.getImageZoom().toString(), sensorImplementation.getTcpTimeout()));
				throw new ExceptionTimeout();
			}
		} catch (ExceptionCommandInterface cie) {
			// The action is closed without logging before the sensor is stopped.
			actionSetImageZoom.Done();
			throw new ExceptionCleanupStop(cie);
		} catch (RuntimeException re) {
			sensorImplementation.getLogger().Error("image zoom failed", re);
			actionSetImageZoom.Done();
			// Only general runtime failures abort the interpreter, and a bad reply does not.
			sensorImplementation.getCommandInterpreter().Abort();
			throw new ExceptionCleanupInitialize(re);
		}
	}
}
