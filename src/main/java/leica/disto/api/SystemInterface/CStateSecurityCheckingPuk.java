/*
 * Waits for the device's reply to a PUK command, logs any error reply, and then queries the PIN
 * status again by moving to the getting-PIN-status state with the PIN action reset to a status
 * query. A timeout is logged and raised as ExceptionTimeout. A reply the interpreter cannot
 * translate closes the PUK action and raises ExceptionCleanupStop. Any other runtime failure
 * closes the action, aborts the interpreter and raises ExceptionCleanupInitialize.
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
import leica.disto.api.HardwareInterface.EPinAction;

/**
 * Class implementing security checking puk mode state.
 */
public class CStateSecurityCheckingPuk extends CStateConfiguringSecurity
{
	/**
	 * Instances of states.
	 */
	private static CStateSecurityCheckingPuk _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSecurityCheckingPuk getInstance()
	{
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSecurityCheckingPuk();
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
		// These casts run before the try block, so a failure here is not turned into one of the
		// cleanup exceptions and the action is not closed.
		CSensorImplementation sensorImplementation = (CSensorImplementation)context;
		CActionPuk actionPuk = (CActionPuk)context.GetAction(CActionPuk.ActionID);
		SyncObjectTyped syncObjectHeardTyped = (SyncObjectTyped)actionPuk.GetServerSyncObj();

		try {
			// If the wait ends for a reason other than ActionsDone or Timeout, both branches are
			// skipped: the action stays open and the state does not change.
			EInterruptReason reason = context.WaitOnActionDone(syncObjectHeardTyped,
					67, sensorImplementation.getTcpTimeout());
			if (reason == EInterruptReason.ActionsDone) {
				Response response = sensorImplementation.getCommandInterpreter().Translate(syncObjectHeardTyped);

				//close action puk
				actionPuk.Done();

				//if the server returned an error
				if (response.getIsError()) {
					// An error reply only produces a warning, and the flow still goes on to the
					// PIN status query. %3$04d zero-pads the code, so error 5 is logged as @E0005.
					sensorImplementation.getLogger().Warn(String.format("\"puk %1$s %2$s\" failed with error @E%3$04d",
							actionPuk.getPukAction(), actionPuk.getPuk(), response.getErrorCode()));
				}

				// Setting -1 together with the Status action turns the PIN action into a plain
				// status query. The next state uses that reply to choose PIN required, PUK
				// required, locked or sensor initialization.
				CActionPin actionPin = (CActionPin)context.GetAction(CActionPin.ActionID);
				actionPin.setPin(-1);
				actionPin.setPinAction(EPinAction.Status);

				//perform the transition to get again the pin status
				context.ChangeState(CStateSecurityGettingPinStatus.getInstance(), actionPin);
			}
			else if (reason == EInterruptReason.Timeout) {
				sensorImplementation.getLogger().Error(String.format("\"puk %1$s %2$s\" timed out after %3$sms", actionPuk.getPukAction(), actionPuk.getPuk(), sensorImplementation.getTcpTimeout()));
				throw new ExceptionTimeout();
			}
		} catch (ExceptionCommandInterface cie) {
			// The bad-reply catch comes first, so it stops the sensor without aborting the
			// interpreter. Only the general runtime catch below calls Abort.
			sensorImplementation.getLogger().Error("puk check failed due to bad reply", cie);
			actionPuk.Done();
			throw new ExceptionCleanupStop(cie);
		} catch (RuntimeException re) {
			sensorImplementation.getLogger().Error("puk check failed", re);
			actionPuk.Done();
			sensorImplementation.getCommandInterpreter().Abort();
			throw new ExceptionCleanupInitialize(re);
		}
	}
}
