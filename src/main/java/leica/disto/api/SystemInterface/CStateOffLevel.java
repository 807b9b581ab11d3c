/*
 * Sensor state used while an off-level warning is active, kept as one shared instance that Create
 * builds and Delete clears, so getInstance returns null outside that window. Disconnect stops data
 * and channel monitoring, then either switches the live image off first or goes straight to
 * closing the command channel. A level event or a system message leaves this state for
 * CStateGettingLevelStatus once it shows the level is restored; anything else is logged and the
 * state is kept.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.SensorState;

public class CStateOffLevel extends CStateProcessing
{
	private static CStateOffLevel _Instance;
	
    public static CStateOffLevel getInstance()
    {
        return _Instance;
    }

	public static void Create()
	{
		_Instance = new CStateOffLevel();
	}

	public static void Delete()
	{
		_Instance = null;
	}

	/**
	 * The path after stopping monitoring depends on the UDP client: with the live viewer running,
	 * the image mode is set to LiveImageDisabled through CStateTerminatingProcessing, otherwise
	 * the command channel is disconnected directly.
	 */
	public void Disconnect(StateMachineContext context)
	{
		CSensorImplementation si = (CSensorImplementation)context;

		// stop the data monitoring
		si.StopDataMonitoring();

		// stop the server monitoring 
		si.StopChannelMonitoring();

		if(si.IsUdpClientRunning())
		{
			// stop the live viewer
			si.StopUdpClient();

			// The action object is fetched from the context and configured before the state
			// change, so the next state runs it with the LiveImageDisabled mode already set.
			CActionSetImageMode actionSetImageMode = (CActionSetImageMode)context.GetAction(CActionSetImageMode.ActionID);

			actionSetImageMode.setImageMode(ImageMode.LiveImageDisabled);

			context.ChangeState(CStateTerminatingProcessing.getInstance(), actionSetImageMode);
		} 
		else 
		{
			context.ChangeState(CStateDisconnectingCommandChannel.getInstance(), context.GetAction(CActionDisconnectCommandChannel.ActionID));
		}
	}

	public boolean InclinationLevelChanged(StateMachineContext context, SensorEventInclinationPlaneChanged iplc)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		SensorInterface sensorInterface = (SensorInterface)si.GetInterface();

		// update inclination plane state and setting in server data
		si.UpdateInclinationPlaneState(iplc);

		if(iplc.getState() == InclinationPlaneState.Identical)
		{
			context.ChangeState(CStateGettingLevelStatus.getInstance());
		} 
		else 
		{
			si.getLogger().Warn(String.format("unhandled level event (state=%1$s) processed in state StateOffLevel", iplc.getState().toString()));

			// stay in this state
			context.ChangeState(this);
		}

		// Both event branches return false.
		return false;
	}

	public boolean SystemMessage(StateMachineContext context, SensorEventSystemMessage sbem)
	{
		CSensorImplementation si = (CSensorImplementation)context;
		SensorInterface sensorInterface = (SensorInterface)si.GetInterface();

		// update system message
		si.UpdateSystemMessage(sbem);

		// Only a cleared OffLevel bit leaves the state; a message that sets or clears any other
		// bit keeps the sensor here.
		if( !sensorInterface.getSensorData().IsSet(ESystemWarning.OffLevel) ) // Cleared OffLevel warning
		{
			context.ChangeState(CStateGettingLevelStatus.getInstance());
		} 
		else 
		{
			si.getLogger().Warn(String.format("unhandled system event (state=%1$s type=%2$s bit=%3$s) processed in state StateOffLevel", new Boolean(sbem.getMessageSet()).toString(), sbem.getMessageType().toString(), sbem.getBitNumber()));

			// the system message is not of matter - thus we stay.
			context.ChangeState(this);
		}

		return false;
	}

	public SensorState GetExternalState()
	{
		return SensorState.OffLevel;
	}
}
