package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

/**
 * Action that closes the command channel if it is open.
 */
public class CActionDisconnectCommandChannel extends Action {
    // <summary> 
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.DisconnectCommandChannel.getValue();;
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionDisconnectCommandChannel(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the close command channel connection </summary>
    // <returns> SyncObject </returns>
    protected SyncObject ExecuteAction() {
        CSensorImplementation context = (CSensorImplementation)_Context;
        String connName = context.getCommandChannel();
        SyncObject rObj;
        
        context.getLogger().Info(String.format("disconnecting %1$s ...", connName));
        
        // A null connector or an unknown channel is not an error; the action then finishes at
        // once.
        if (context.getConnector() != null && context.getConnector().HasConnection(connName)) {
            rObj = context.getConnector().AsyncRemoveConnection(connName);
        } else {
            // A SyncObject created with true lets disconnecting an already closed channel complete
            // without waiting.
            rObj = new SyncObject(true);
        }
        
        return rObj;
    }    
}
