package leica.disto.api.SystemInterface;

import android.util.Log;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Waits for the command channel to connect, then starts connecting the event channel to the same
 * sensor IP.
 */
public class CStateConnectingCommandChannel extends CStateConfiguring
{
	private static CStateConnectingCommandChannel _Instance;

	//! <summary>
	//! Gets an instance.
	//! </summary>
	public static CStateConnectingCommandChannel getInstance(){return(_Instance);}

	//! <summary>
	//! Creates the state instance.
	//! </summary>
	public static void Create()
	{
		_Instance = new CStateConnectingCommandChannel();
	}

	//! <summary>
	//! Deletes the state instance.
	//! </summary>
	public static void Delete()
	{
		_Instance = null;
	}

	//! <summary>
	//! Waits for the connection request to complete and changes state to StateConnectingEventChannel.
	//! </summary>
	//! <param name="context">Current state machine context.</param>
	//! <param name="params">Not used.</param>
	@Override
	public void Do( StateMachineContext context, Object[] params )
	{
		CSensorImplementation implementation = (CSensorImplementation)context;
		CActionConnectCommandChannel action = (CActionConnectCommandChannel)context.GetAction( CActionConnectCommandChannel.ActionID );
		try
		{
			// block until any action done
			int nTimeout = implementation.getTcpTimeout();
			implementation.getLogger().Info(String.format("... waiting for response for %1$sms", nTimeout));
            // Blocks for at most the TCP timeout in ms; 67 is passed through to WaitOnActionDone
            // as it stands.
            EInterruptReason interruptReason = context.WaitOnActionDone(action.GetServerSyncObj(), 67, nTimeout);

            // Any interrupt reason other than ActionsDone or Timeout leaves the state without a
            // transition.
            if(interruptReason == EInterruptReason.ActionsDone)
            {
	            implementation.getLogger().Info("... succeeded");
	            action.Done();

	            CActionConnectEventChannel connectEventAction = (CActionConnectEventChannel) context.GetAction(CActionConnectEventChannel.ActionID);
	            // The event channel reuses the IP that was used for the command channel.
	            connectEventAction.setSensorIp(action.getSensorIp());
	            context.ChangeState(CStateConnectingEventChannel.getInstance(), connectEventAction);
            }
            else if(interruptReason == EInterruptReason.Timeout)
            {
	            implementation.getLogger().Error(String.format("... timed out after %1$sms", nTimeout));
	            // Thrown inside the try so the catch below handles it too: the connect is aborted
	            // and the error becomes an initialize cleanup.
	            throw new ExceptionTimeout();
            }
		}
		catch(RuntimeException e)
		{
			Log.e("", "RUNTIME", e);
			implementation.getLogger().Info("... failed", e );
			action.Done();
			implementation.getConnector().AbortConnect(implementation.getCommandChannel());
			// Wrapping the error as ExceptionCleanupInitialize routes it to CleanupInitialize,
			// which in CStateConfiguring disconnects both channels.
			throw new ExceptionCleanupInitialize(e);
		}
	}

	//! <summary>
	//! Gets the <see cref="SensorState"/> associated with the current state.
	//! </summary>
	@Override
	public SensorState GetExternalState()
	{
		return(SensorState.Connecting);
	}
}
