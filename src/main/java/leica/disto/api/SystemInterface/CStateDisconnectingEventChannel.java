/*
 * Final step of the disconnect sequence: waits up to the sensor's TCP timeout for the event
 * channel disconnect action, then moves to the disconnected state without an action. Success and a
 * caught RuntimeException both end in that state. On failure it closes the action, attempts an
 * abort of the event channel disconnect and logs the outcome as succeeded or skipped, and nothing
 * is rethrown. A timeout is logged and raised inside the try.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;

/**
 * No command context. No external interface methods.
 */
public class CStateDisconnectingEventChannel extends CStateConfiguring {

    private static CStateDisconnectingEventChannel _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateDisconnectingEventChannel
     */
    public static CStateDisconnectingEventChannel getInstance() {
        return _Instance;
    }
    
    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateDisconnectingEventChannel();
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
        
        CActionDisconnectEventChannel action = (CActionDisconnectEventChannel) context.GetAction(CActionDisconnectEventChannel.ActionID);
        try {
            int timeout = sensor.getTcpTimeout();
            
            EInterruptReason interrupt = context.WaitOnActionDone(action.GetServerSyncObj(), 67, timeout);
            
            if (interrupt == EInterruptReason.ActionsDone) {
                sensor.getLogger().Info(String.format("disconnected %1$s", sensor.getEventChannel()));
                action.Done();
                
                // No action is passed, since CStateDisconnected sets up its connect action itself
                // when Connect is called.
                context.ChangeState(CStateDisconnected.getInstance());
                
            } else if (interrupt == EInterruptReason.Timeout) {
                sensor.getLogger().Error(String.format("disconnect of %1$s timed out after %2$sms", sensor.getEventChannel(), timeout));
                throw new ExceptionTimeout();
            }
        } catch (RuntimeException e) {
            sensor.getLogger().Error(String.format("disconnect of %1$s failed!", sensor.getEventChannel()), e);       
 
            action.Done();
            
            boolean abortDisconnect = sensor.getConnector().AbortDisconnect(sensor.getEventChannel());
            sensor.getLogger().Warn(String.format("abort disconnect of %1$s %2$s", sensor.getEventChannel(), (abortDisconnect ? "succeeded" : "skipped")));
            
            // Same target as the success path, so a failed disconnect still leaves the state
            // machine disconnected.
            context.ChangeState(CStateDisconnected.getInstance());
        }
    }
}
