/*
 * Waits for the reply to a set-image-brightness command and passes it to the current command's
 * result. On success it stores the new brightness in the interface's accessible sensor data, and
 * on an error reply it logs a warning. It then closes the action and goes to the ready state. If
 * the wait ends for any reason other than ActionsDone, nothing is done: the action stays open and
 * the state is unchanged.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;

/**
 * Class implementing setting image brightness mode state.
 */
public class CStateSettingImageBrightness extends CStateProcessing
{
	/**
	 * Instances of states.
	 */
	private static CStateSettingImageBrightness _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSettingImageBrightness getInstance()
	{
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSettingImageBrightness();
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
		CActionSetImageBrightness actionSetImageBrightness = (CActionSetImageBrightness)context.GetAction(CActionSetImageBrightness.ActionID);
		SyncObjectTyped syncObjectHeardTyped = (SyncObjectTyped)actionSetImageBrightness.GetServerSyncObj();

		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		// Unlike the image mode and zoom states, this wait passes no timeout and there is no try
		// block, so an exception from the wait or from translation propagates unchanged.
		if (context.WaitOnActionDone(syncObjectHeardTyped) == EInterruptReason.ActionsDone) {
			Response response = sensorImplementation.getCommandInterpreter().Translate(syncObjectHeardTyped);

			commandSensor.AssembleResult(response);

			// if the server returned no error
			if (!response.getIsError()) {
				((SensorInterface)sensorImplementation.GetInterface()).getAccessibleSensorData().setImageBrightness(actionSetImageBrightness.getImageBrightness());
			}
			else {
				// Integer.valueOf boxes the code for %04d, so error 5 is logged as @E0005.
				sensorImplementation.getLogger().Warn(String.format("image brightness %1$s failed with error @E%2$04d",
					actionSetImageBrightness.getImageBrightness().toString(), Integer.valueOf(response.getErrorCode())));
			}

			// The action is closed on both the success and error paths before the transition.
			actionSetImageBrightness.Done();

			// This goes straight to the ready state rather than restoring history as the image
			// mode and zoom states do.
			context.ChangeState(CStateReady.getInstance());
		}
	}
}
