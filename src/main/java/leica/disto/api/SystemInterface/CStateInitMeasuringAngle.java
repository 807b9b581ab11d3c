/*
 * Waits for the reply to an angle measurement and passes the resulting SensorDirection to
 * UpdateAngles on the implementation. What comes next depends on the sensor data's level mode. If
 * the mode is Disabled, initialisation goes straight to CStateInitialized. Otherwise the
 * set-level-mode action is set to Resume and control goes to CStateInitUnlockingCompensator. Both
 * transitions carry the reply's error code in an Object array. Timeouts throw ExceptionTimeout,
 * and exceptions end in ExceptionCleanupStop or, after an interpreter abort,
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
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.LevelMode;

/**
 * This state measures the {@link SensorDirection angle}.
 */
public class CStateInitMeasuringAngle extends CStateInitializing
{
	/**
	 * The single instance, null before Create and after Delete. getInstance returns it unchecked.
	 */
	private static CStateInitMeasuringAngle _Instance = null;

	/**
	 * @return an instance of this state.
	 */
	public static CStateInitMeasuringAngle getInstance()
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
		_Instance = new CStateInitMeasuringAngle();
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
		// The interface is fetched before the wait because the level-mode decision after the reply
		// reads its sensor data.
		SensorInterface iface = (SensorInterface) implementation.GetInterface();
		CActionMeasureAngle angleAction = (CActionMeasureAngle) context
				.GetAction(CActionMeasureAngle.ActionID);

		/* lets wait for our command response */
		SyncObjectTyped syncobj = (SyncObjectTyped) angleAction
				.GetServerSyncObj();

		try
		{
			// Blocks on the angle action's sync object with mask 67 (bits 0, 1 and 6) up to the
			// TCP timeout.
			EInterruptReason reason = context.WaitOnActionDone(syncobj,
					(1 << 0) | (1 << 1) | (1 << 6), implementation
							.getTcpTimeout());

			// Reasons other than ActionsDone and Timeout return without finishing the action or
			// changing state.
			if (reason == EInterruptReason.ActionsDone)
			{
				Response rsp = implementation.getCommandInterpreter()
						.Translate(syncobj);

				// A successful result must be a SensorDirection. Any other type throws
				// ClassCastException, handled below as ExceptionCleanupInitialize.
				if (!rsp.getIsError())
					implementation.UpdateAngles((SensorDirection) rsp
							.getResult());
				else
					implementation.getLogger().Warn(
							String.format(
									"measure angle failed with error @E%1$04d",
									rsp.getErrorCode()));

				// The action is finished on both the success and error paths. The error code is
				// forwarded to the next state either way.
				angleAction.Done();

				/* next restore level mode */
				if (iface.getSensorData().getLevelMode() == LevelMode.Disabled)
					context
							.ChangeState(CStateInitialized.getInstance(),
									new Object[] { rsp.getErrorCode() });
				else
				{
					// In any mode except Disabled, the shared set-level-mode action is
					// reconfigured to Resume before the transition.
					CActionSetLevelMode setLevelModeAction = (CActionSetLevelMode) context
							.GetAction(CActionSetLevelMode.ActionID);
					setLevelModeAction.setLevelMode(LevelMode.Resume);

					// This overload passes both the action and the data array, so the error code
					// reaches CStateInitUnlockingCompensator.
					context.ChangeState(CStateInitUnlockingCompensator
							.getInstance(), setLevelModeAction,
							new Object[] { rsp.getErrorCode() });
				}
			}
			else if (reason == EInterruptReason.Timeout)
			{
				implementation.getLogger().Error("measure angle timed out");

				throw new ExceptionTimeout();
			}

		}
		catch (ExceptionCommandInterface ex)
		{
			// A command-interface failure finishes the action and throws ExceptionCleanupStop
			// without aborting the interpreter.
			angleAction.Done();
			throw new ExceptionCleanupStop(ex);
		}
		catch (RuntimeException ex)
		{
			implementation.getLogger().Error("measure angle failed", ex);
			angleAction.Done();
			/* abort remaining data */
			implementation.getCommandInterpreter().Abort();
			// Other runtime failures are logged with their cause and pending interpreter data is
			// aborted before ExceptionCleanupInitialize is thrown.
			throw new ExceptionCleanupInitialize(ex);
		}
	}
}
