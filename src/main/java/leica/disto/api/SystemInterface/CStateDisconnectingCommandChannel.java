/*
 * Waits up to the sensor's TCP timeout for the command channel disconnect action, then hands over
 * to the event channel disconnect state with its disconnect action. On success it logs the channel
 * and closes the action, and a timeout is logged and raised inside the try. On any
 * RuntimeException it closes the action, attempts an abort of the command channel disconnect and
 * logs the outcome. The state machine then still moves on to the event channel disconnect. Create
 * sets the singleton and Delete clears it.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;

/**
 * No command context. No external interface methods.
 */
public class CStateDisconnectingCommandChannel extends CStateConfiguring {

    private static CStateDisconnectingCommandChannel _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateDisconnectingCommandChannel
     */
    public static CStateDisconnectingCommandChannel getInstance() {
        return _Instance;
    }
    
    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateDisconnectingCommandChannel();
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }

    @Override
    public void Do(StateMachineContext context, Object[] args) {
        CSensorImplementation sensor = ((CSensorImplementation) context);        
        
        CActionDisconnectCommandChannel action = (CActionDisconnectCommandChannel) context.GetAction(CActionDisconnectCommandChannel.ActionID);
        try {
            int timeout = sensor.getTcpTimeout();
            
            // If the wait ends with a reason other than done or timeout, Do returns with no
            // transition and the action stays open.
            EInterruptReason interrupt = context.WaitOnActionDone(action.GetServerSyncObj(), 67, timeout);
            
            if (interrupt == EInterruptReason.ActionsDone) {
                sensor.getLogger().Info(String.format("disconnected %1$s", sensor.getCommandChannel()));
                action.Done();
                
                context.ChangeState(CStateDisconnectingEventChannel.getInstance(),
                        context.GetAction(CActionDisconnectEventChannel.ActionID));
                
            } else if (interrupt == EInterruptReason.Timeout) {
                sensor.getLogger().Error(String.format("disconnect of %1$s timed out after %2$sms", sensor.getCommandChannel(), timeout));
                throw new ExceptionTimeout();
            }
        } catch (RuntimeException e) {
            sensor.getLogger().Error(String.format("disconnect of %1$s failed!", sensor.getCommandChannel()), e);   
            action.Done();
            
            // AbortDisconnect reports whether an abort took place; false is only logged as
            // skipped, not treated as an error.
            boolean abortDisconnect = sensor.getConnector().AbortDisconnect(sensor.getCommandChannel());
            sensor.getLogger().Warn(String.format("abort disconnect of %1$s %2$s", sensor.getCommandChannel(), (abortDisconnect ? "succeeded" : "skipped")));
            
            // Failures are not rethrown here, unlike in the connect states: the sequence continues
            // to the event channel disconnect.
            context.ChangeState(CStateDisconnectingEventChannel.getInstance(),
                    context.GetAction(CActionDisconnectEventChannel.ActionID));
        }
    }
}
