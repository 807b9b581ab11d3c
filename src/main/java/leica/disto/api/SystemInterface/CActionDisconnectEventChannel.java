package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

// <summary>
// Action for disconnecting the event channel.
// </summary>
public class CActionDisconnectEventChannel extends Action {
    // <summary>
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.DisconnectEventChannel.getValue();

    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionDisconnectEventChannel(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the close event channel connection  </summary>
    // <returns> SyncObject </returns>
    protected SyncObject ExecuteAction() {
        CSensorImplementation context = (CSensorImplementation)_Context;
        String connName = context.getEventChannel();
        SyncObject rObj;
        
        context.getLogger().Info(String.format("disconnecting %1$s ...", connName));
        
        // Unlike the command channel, there is no null check on the connector here, so a null
        // connector throws.
        if (context.getConnector().HasConnection(connName)) {
            rObj = context.getConnector().AsyncRemoveConnection(connName);
        } else {
            // A SyncObject created with true lets disconnecting an already closed channel complete
            // without waiting.
            rObj = new SyncObject(true);            
        }
        
        return rObj;
    }
}
