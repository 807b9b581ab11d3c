/*
 * Waits for the reply to the WlanChannel get-value command. It checks the reply for a device
 * error, which is logged as a warning, and then finishes the action. The shared CActionGetValue is
 * relabelled TiltSensitivityMode and handed to CStateInitGettingLevelSensitivity, which continues
 * the chain with that ID. Timeouts throw ExceptionTimeout. Command-interface failures throw
 * ExceptionCleanupStop, and other runtime failures abort the interpreter and throw
 * ExceptionCleanupInitialize.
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
import leica.disto.api.HardwareInterface.EDataIdentifier;

/**
 * This state interrogates the sensor for the
 * {@link EDataIdentifier#WlanChannel wlan channel number} value.
 */
public class CStateInitGettingWlanChannelNumber extends CStateInitializing
{
	/**
	 * The single instance. getInstance returns null until Create has run, and again after Delete.
	 */
	private static CStateInitGettingWlanChannelNumber _Instance = null;

	/**
	 * @return an instance of this state.
	 */
	public static CStateInitGettingWlanChannelNumber getInstance()
	{
		return _Instance;
	}

	/**
	 * Used to create this state.
	 * 
	 * This method exists to allow exception handling.
	 */
	public static void Create()
	{
		_Instance = new CStateInitGettingWlanChannelNumber();
	}

	/**
	 * Used to delete this state.
	 * 
	 * This method exists to allow exception handling.
	 * 
	 */
	public static void Delete()
	{
		_Instance = null;
	}

	@Override
	public void Do(StateMachineContext context, Object[] data)
	{
		CSensorImplementation implementation = (CSensorImplementation) context;
		CActionGetValue valueAction = (CActionGetValue) context
				.GetAction(CActionGetValue.ActionID);

		/* lets wait for our command response */
		SyncObjectTyped syncobj = (SyncObjectTyped) valueAction
				.GetServerSyncObj();

		try
		{
			// Waits with the mask 67, which is bits 0, 1 and 6, for at most getTcpTimeout before
			// deciding how to proceed.
			EInterruptReason reason = context.WaitOnActionDone(syncobj,
					(1 << 0) | (1 << 1) | (1 << 6), implementation
							.getTcpTimeout());

			// Only ActionsDone and Timeout are acted on. Any other reason returns with the action
			// still pending and no transition.
			if (reason == EInterruptReason.ActionsDone)
			{
				Response rsp = implementation.getCommandInterpreter()
						.Translate(syncobj);

				// A device error is logged with its code padded to four digits, so 7 becomes
				// "@E0007", and the chain continues regardless.
				if (!rsp.getIsError())
				{
					switch (valueAction.getID())
					{
						case WlanChannel:
							int channel = (Integer) rsp.getResult();
							break;
						default:
							break;
					}
				}
				else
					implementation.getLogger().Warn(
							String.format(
									"get value %1$s failed with error @E%2$04d",
									valueAction.getID().toString(), rsp
											.getErrorCode()));

				// The action is finished before the same object is relabelled for the tilt
				// sensitivity query.
				valueAction.Done();

				/* next tilt sensitivity mode */
				valueAction.setID(EDataIdentifier.TiltSensitivityMode);
				// The next state reads the action's ID, so the relabelling just above must happen
				// before this transition.
				context.ChangeState(
						CStateInitGettingLevelSensitivity.getInstance(),
						valueAction);
			}
			else if (reason == EInterruptReason.Timeout)
			{
				// The message reports the ID and the raw timeout value, for example "after 5000ms"
				// for a timeout of 5000.
				implementation.getLogger().Error(
						String.format("get value %1$s timed out after %2$sms",
								valueAction.getID().toString(), implementation
										.getTcpTimeout()));

				throw new ExceptionTimeout();
			}

		}
		catch (ExceptionCommandInterface ex)
		{
			// Command-interface failures finish the action and throw ExceptionCleanupStop without
			// aborting the interpreter.
			valueAction.Done();
			throw new ExceptionCleanupStop(ex);
		}
		catch (RuntimeException ex)
		{
			implementation.getLogger().Error(
					String.format("get value %1$s failed", valueAction.getID()
							.toString()), ex);
			valueAction.Done();
			/* abort remaining data */
			implementation.getCommandInterpreter().Abort();
			// Any other runtime failure is logged with its cause, and pending interpreter data is
			// aborted before ExceptionCleanupInitialize is thrown.
			throw new ExceptionCleanupInitialize(ex);
		}
	}
}
