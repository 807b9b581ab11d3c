/*
 * Waits for the reply to a set-image-mode command. On success it hands the action's requested mode
 * to the implementation's UpdateImageMode. It then sets the shared CActionSetImageBrightness
 * action to ImageBrightness.Normal and moves to CStateInitSettingImageBrightness, which in turn
 * sets zoom. A device error is logged, with an "E" prefix and no "@", and does not stop the chain.
 * Timeouts and exceptions end in ExceptionTimeout, ExceptionCleanupStop, or an interpreter abort
 * with ExceptionCleanupInitialize.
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
import leica.disto.api.HardwareInterface.ImageBrightness;

/**
 * This state changes the {@link ImageMode mode} of the camera.
 */
public class CStateInitSettingImageMode extends CStateInitializing
{
	/**
	 * The single instance. Because the constructor is private, Create is the only way to set it,
	 * and getInstance returns null before Create and after Delete.
	 */
	private static CStateInitSettingImageMode _Instance = null;

	/**
	 * @return an instance of this state.
	 */
	public static CStateInitSettingImageMode getInstance()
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
		_Instance = new CStateInitSettingImageMode();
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

	/**
	 * Prevent this class from being instantiated directly.
	 */
	private CStateInitSettingImageMode()
	{
	}

	/**
	 * Only this state's own action is used; the data array is ignored.
	 */
	@Override
	public void Do(StateMachineContext context, Object[] data)
	{
		CSensorImplementation implementation = (CSensorImplementation) context;
		CActionSetImageMode modeAction = (CActionSetImageMode) context
				.GetAction(CActionSetImageMode.ActionID);

		/* lets wait for our command response */
		SyncObjectTyped syncobj = (SyncObjectTyped) modeAction
				.GetServerSyncObj();

		try
		{
			// Waits on the mode action's sync object with mask 67, from bits 0, 1 and 6, until
			// signalled or the TCP timeout elapses.
			EInterruptReason reason = context.WaitOnActionDone(syncobj,
					(1 << 0) | (1 << 1) | (1 << 6), implementation
							.getTcpTimeout());

			// Reasons other than ActionsDone and Timeout return without calling Done or changing
			// state.
			if (reason == EInterruptReason.ActionsDone)
			{
				Response rsp = implementation.getCommandInterpreter()
						.Translate(syncobj);

				// The requested mode, not the reply's result, is passed on, and only when the
				// device reports no error. A code of 3 would instead log "E0003".
				if (!rsp.getIsError())
					implementation.UpdateImageMode(modeAction.getImageMode());
				else
					implementation.getLogger().Warn(
							String.format(
									"image mode %1$s failed with error E%2$04d",
									modeAction.getImageMode().toString(), rsp
											.getErrorCode()));

				// The mode action is finished on both the success and the device-error paths
				// before the brightness step begins.
				modeAction.Done();

				/* next image brightness */
				CActionSetImageBrightness brightnessAction = (CActionSetImageBrightness) context
						.GetAction(CActionSetImageBrightness.ActionID);
				// Brightness is always reset to Normal here. The next state reads it from this
				// shared action, so it must be set before the transition.
				brightnessAction.setImageBrightness(ImageBrightness.Normal);
				context
						.ChangeState(
								CStateInitSettingImageBrightness.getInstance(),
								brightnessAction);
			}
			else if (reason == EInterruptReason.Timeout)
			{
				// The message reports the requested mode and the raw timeout value followed by
				// "ms".
				implementation.getLogger().Error(
						String.format("image mode %1$s timed out after %2$sms",
								modeAction.getImageMode().toString(),
								implementation.getTcpTimeout()));

				throw new ExceptionTimeout();
			}

		}
		catch (ExceptionCommandInterface ex)
		{
			// A command-interface failure finishes the action and throws ExceptionCleanupStop
			// without aborting the interpreter.
			modeAction.Done();
			throw new ExceptionCleanupStop(ex);
		}
		catch (RuntimeException ex)
		{
			implementation.getLogger().Error(
					String.format("image mode %1$s failed", modeAction
							.getImageMode().toString()), ex);
			modeAction.Done();
			/* abort remaining data */
			implementation.getCommandInterpreter().Abort();
			// Other runtime failures are logged with the requested mode and cause, and pending
			// interpreter data is aborted before ExceptionCleanupInitialize is thrown.
			throw new ExceptionCleanupInitialize(ex);
		}
	};
}
