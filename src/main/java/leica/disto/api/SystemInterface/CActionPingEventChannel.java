package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

// <summary>
// Action for verifying event process communication channel.
// </summary>
public class CActionPingEventChannel extends Action {
    // <summary>
    //  Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.PingEventChannel.getValue();;
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionPingEventChannel(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the generation of Ping activities </summary>
    // <returns>Synchronization object containing the bytes sent </returns>
    protected SyncObject ExecuteAction() {
        // Unlike the command ping, this ping goes through the event interpreter on the event
        // channel.
        CSensorImplementation context = (CSensorImplementation)_Context;
        
        // The channel name is taken from the context at execute time.
        return context.getEventInterpreter().Ping(context.getEventChannel());
    }
}
