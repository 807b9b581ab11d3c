/*
 * Waits for the reply to a set-image-brightness command. On success it records the brightness that
 * the action requested into the accessible sensor data; the response's own result is not read. It
 * then fetches the CActionSetImageZoom action, sets it to ImageZoom.Wide and switches to
 * CStateInitSettingImageZoom. A device error is logged and the chain still advances. Timeouts
 * throw ExceptionTimeout, command-interface failures throw ExceptionCleanupStop, and other runtime
 * failures abort the interpreter and throw ExceptionCleanupInitialize.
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
import leica.disto.api.HardwareInterface.ImageZoom;

/**
 * This state changes the {@link ImageBrightness brightness} of the camera
 * .
 */
public class CStateInitSettingImageBrightness extends CStateInitializing
{
	/**
	 * The single instance. It is null until Create and after Delete, and getInstance does not
	 * check it.
	 */
	private static CStateInitSettingImageBrightness _Instance = null;

	/**
	 * @return an instance of this state.
	 */
	public static CStateInitSettingImageBrightness getInstance()
	{
		return _Instance;
	}

	/**
	 * Used to create the state.
	 * 
	 * This method exists to allow exception handling.
	 */
	public static void Create()
	{
		_Instance = new CStateInitSettingImageBrightness();
	}

	/**
	 * Used to delete the state.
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
		CActionSetImageBrightness brightnessAction = (CActionSetImageBrightness) context
				.GetAction(CActionSetImageBrightness.ActionID);

		/* lets wait for our command response */
		SyncObjectTyped syncobj = (SyncObjectTyped) brightnessAction
				.GetServerSyncObj();

		try
		{
			// The wait mask is 1 + 2 + 64 = 67 (bits 0, 1 and 6), and the limit is the
			// implementation's TCP timeout.
			EInterruptReason reason = context.WaitOnActionDone(syncobj,
					(1 << 0) | (1 << 1) | (1 << 6), implementation
							.getTcpTimeout());

			// Only ActionsDone and Timeout are handled. Other reasons leave the action pending and
			// the state unchanged.
			if (reason == EInterruptReason.ActionsDone)
			{
				Response rsp = implementation.getCommandInterpreter()
						.Translate(syncobj);

				// The stored value is taken from the action, not the reply, so sensor data
				// reflects what was requested once the device confirms it.
				if (!rsp.getIsError())
					((SensorInterface) implementation.GetInterface())
							.getAccessibleSensorData().setImageBrightness(
									brightnessAction.getImageBrightness());
				else
					implementation
							.getLogger()
							.Warn(
									String
											.format(
													"image brightness %1$s failed with error @E%2$04d",
													brightnessAction
															.getImageBrightness()
															.toString(),
													rsp.getErrorCode()));

				// The brightness action is finished whether the device accepted the value or
				// returned an error.
				brightnessAction.Done();

				/* next image zoom */
				CActionSetImageZoom zoomAction = (CActionSetImageZoom) context
						.GetAction(CActionSetImageZoom.ActionID);
				// Zoom is always reset to Wide at this point, whatever zoom was set before.
				zoomAction.setImageZoom(ImageZoom.Wide);
				// The zoom state reads its value from this action, so setImageZoom must run before
				// the transition.
				context.ChangeState(CStateInitSettingImageZoom.getInstance(),
						zoomAction);
			}
			else if (reason == EInterruptReason.Timeout)
			{
				// The message combines the requested brightness with the raw timeout value,
				// followed by "ms".
				implementation.getLogger().Error(
						String.format(
								"image brightness %1$s timed out after %2$sms",
								brightnessAction.getImageBrightness()
										.toString(), implementation
										.getTcpTimeout()));

				throw new ExceptionTimeout();
			}

		}
		catch (ExceptionCommandInterface ex)
		{
			// Command-interface failures finish the action and throw ExceptionCleanupStop, with no
			// interpreter abort.
			brightnessAction.Done();
			throw new ExceptionCleanupStop(ex);
		}
		catch (RuntimeException ex)
		{
			implementation.getLogger().Error(
					String.format("image brightness %1$s failed",
							brightnessAction.getImageBrightness().toString()),
					ex);
			brightnessAction.Done();
			/* abort remaining data */
			implementation.getCommandInterpreter().Abort();
			// Other runtime failures are logged with the requested brightness and the cause, and
			// pending interpreter data is aborted before ExceptionCleanupInitialize is thrown.
			throw new ExceptionCleanupInitialize(ex);
		}
	};
}
