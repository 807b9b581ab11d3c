/*
 * Waits up to the TCP timeout for the reply to a PIN status query, hands the reply to the current
 * command's result and records the status on the sensor. It then branches on the status value into
 * sensor initialization or into the PIN required, PUK required or locked state, and an error reply
 * also leads to the locked state. As in the PUK checking state, a timeout raises ExceptionTimeout
 * and an untranslatable reply raises ExceptionCleanupStop. Other runtime errors abort the
 * interpreter and raise ExceptionCleanupInitialize, and the PIN action is closed first on both of
 * these paths.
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
 * Class implementing security getting pin status mode state.
 */
public class CStateSecurityGettingPinStatus extends CStateConfiguringSecurity
{
	/**
	 * Instances of states.
	 */
	private static CStateSecurityGettingPinStatus _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSecurityGettingPinStatus getInstance()
	{
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSecurityGettingPinStatus();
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
		CActionPin actionPin = (CActionPin)context.GetAction(CActionPin.ActionID);
		SyncObjectTyped syncObjectHeardTyped = (SyncObjectTyped)actionPin.GetServerSyncObj();

		// The current command context must be a CCommandSensor. It receives the translated reply
		// before any branching, so the caller gets a result even when the reply is an error.
		CCommandSensor commandSensor = (CCommandSensor)context.GetCurrentCommandContext();

		try {
			EInterruptReason reason = context.WaitOnActionDone(syncObjectHeardTyped,
					67, sensorImplementation.getTcpTimeout());
			if (reason == EInterruptReason.ActionsDone) {
				Response response = sensorImplementation.getCommandInterpreter().Translate(syncObjectHeardTyped);

				commandSensor.AssembleResult(response);

				//close action PIN
				actionPin.Done();

				//if the server returned no error
				if (!response.getIsError()) {
					// A successful reply must carry an Integer result. The status is stored before
					// the switch, so even a value the switch does not map is recorded before
					// ExceptionCleanupStop is thrown.
					int actualPinStatus = ((Integer) response.getResult()).intValue();
					sensorImplementation.UpdatePinStatus(actualPinStatus);
					// 0 and 3 start sensor initialization, 1 goes to PinRequired, which accepts
					// only "pin c", 2 goes to PukRequired, which accepts only "puk c", and 4 goes
					// to Locked. For example, a result of 2 leaves the sensor reporting
					// SensorState.PukRequired.
					switch (actualPinStatus) {
						case 0:
						case 3: {
							StartSensorInit(context);
							break;
						}
						case 1: {
							context.ChangeState(CStateSecurityPinRequired.getInstance());
							break;
						}
						case 2: {
							context.ChangeState(CStateSecurityPukRequired.getInstance());
							break;
						}
						case 4: {
							context.ChangeState(CStateSecurityLocked.getInstance());
							break;
						}
						default: {
							throw new ExceptionCleanupStop();
						}
					}
				}
				else {
					sensorImplementation.getLogger().Warn(String.format("\"pin %1$s\" failed with error @E%2$04d",
							actionPin.getPinAction(), response.getErrorCode()));
					// An error reply to the status query is treated like a lock, and no retry is
					// made.
					context.ChangeState(CStateSecurityLocked.getInstance());
				}
			}
			else if (reason == EInterruptReason.Timeout) {
				// If the wait ends for a reason other than ActionsDone or Timeout, nothing
				// happens: the PIN action stays open and the state is unchanged.
				sensorImplementation.getLogger().Error(String.format("\"pin %1$s\" timed out after %2$sms", actionPin.getPinAction(), sensorImplementation.getTcpTimeout()));
				throw new ExceptionTimeout();
			}
		} catch (ExceptionCommandInterface cie) {
			sensorImplementation.getLogger().Error("pin status failed due to bad reply", cie);
			actionPin.Done();
			throw new ExceptionCleanupStop(cie);
		} catch (RuntimeException re) {
			sensorImplementation.getLogger().Error("pin status failed", re);
			actionPin.Done();
			sensorImplementation.getCommandInterpreter().Abort();
			throw new ExceptionCleanupInitialize(re);
		}
	}
}
