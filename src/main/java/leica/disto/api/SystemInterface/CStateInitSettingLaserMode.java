/*
 * Completes the laser-mode step of initialization by waiting for the device's reply, applying the
 * new laser mode on success and logging a warning on an error reply. Either way it stops the UDP
 * client if it is running. It then moves on to CStateInitSettingImageMode, with the shared
 * image-mode action set to disable the live image. Timeouts and exceptions leave through the
 * cleanup exceptions handled by the initializing base state.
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

public class CStateInitSettingLaserMode extends CStateInitializing
{
	private static CStateInitSettingLaserMode _Instance;
	public static CStateInitSettingLaserMode getInstance() { return _Instance; }
	public static void Create() { _Instance = new CStateInitSettingLaserMode(); }
	public static void Delete() { _Instance = null; }

	@Override public void Do( final StateMachineContext state, final Object[] parameters )
	{
		final CSensorImplementation impl = (CSensorImplementation) state;
		final CActionSetLaserMode action = (CActionSetLaserMode) state.GetAction( CActionSetLaserMode.ActionID );
		final SyncObjectTyped sync = (SyncObjectTyped) action.GetServerSyncObj();

		try
		{
			final EInterruptReason r = state.WaitOnActionDone( sync, 67, impl.getTcpTimeout() );

			if ( r == EInterruptReason.ActionsDone )
			{
				final Response response = impl.getCommandInterpreter().Translate( sync );

				if ( !response.getIsError() )
				{
					impl.UpdateLaserMode( action.getLaserMode() );
				}
				else
				{
					impl.getLogger().Warn( String.format( "laser mode %1$s failed with error @E%2$04d"
						, action.getLaserMode().toString()
						, response.getErrorCode() ) );
				}

				// Reached on both success and error replies, so a rejected laser mode does not
				// stop initialization.
				action.Done();

				// stop the UDP client and continue with disabling the live image
				if ( impl.IsUdpClientRunning() )
				{
					// Checked first, so StopUdpClient is only called on a running client.
					impl.StopUdpClient();
				}

				final CActionSetImageMode ism = (CActionSetImageMode) state.GetAction( CActionSetImageMode.ActionID );
				// The image-mode action is shared through the context, so its mode is set here
				// before it is handed to the next state as its parameter.
				ism.setImageMode( ImageMode.LiveImageDisabled );
				state.ChangeState( CStateInitSettingImageMode.getInstance(), ism );
			}
			else
			{
				if ( r == EInterruptReason.Timeout )
				{
					impl.getLogger().Error( String.format( "laser mode %1$s timed out after %2$sms"
						, action.getLaserMode().toString()
						, impl.getTcpTimeout() ) );
					throw new ExceptionTimeout();
				}
			}
		}
		catch ( final ExceptionCommandInterface eci )
		{
			// Command-interface errors are caught ahead of the general handler: the action is
			// released and CleanupStop is raised without aborting the interpreter.
			action.Done();

			throw new ExceptionCleanupStop( eci );
		}
		catch ( final RuntimeException rx )
		{
			// clean up the command interface
			impl.getLogger().Error( String.format( "laser mode %1$s failed", action.getLaserMode().toString() ), rx );
			action.Done();
			impl.getCommandInterpreter().Abort();

			throw new ExceptionCleanupInitialize( rx );
		}
	}
}
