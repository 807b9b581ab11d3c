package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventSystemMessage;

//! <summary>
//! Partial implementation of states which require that disconnecting communication channels is valid.
//! </summary>
public abstract class CStateConfiguringSecurity extends CStateConfiguring
{
	//! <summary>
	//! Stops monitoring communication channels and changes state to StateDisconnectingCommandChannel.
	//! </summary>
	//! <param name="context">Current state machine context.</param>
	@Override
	public void Disconnect( StateMachineContext context )
	{
		((CSensorImplementation)context).StopChannelMonitoring();
		// Monitoring is stopped first, presumably so closing the channel is not picked up as a
		// lost connection.
		context.ChangeState(CStateDisconnectingCommandChannel.getInstance(), context.GetAction(CActionDisconnectCommandChannel.ActionID));
	}

	//! <summary>
    //! Ignores inclination changes.
	//! </summary>
	@Override
	public boolean InclinationLevelChanged( StateMachineContext context, SensorEventInclinationPlaneChanged state )
	{
		// Returning true consumes the event, so it is dropped in these states.
		return(true);
	}

	//! <summary>
    //! Ignores any system message.
	//! </summary>
	@Override
	public boolean SystemMessage( StateMachineContext context, SensorEventSystemMessage message )
	{
		return(true);
	}
}
