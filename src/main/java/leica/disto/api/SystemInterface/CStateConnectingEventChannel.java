/*
 * Waits, within the sensor's TCP timeout, for the event channel connect action to finish. On
 * success it records the sensor IP in the accessible sensor data, starts channel monitoring and
 * moves to the pinging state with the ping action. A timeout is logged and raised. Any
 * RuntimeException from the wait or the success steps closes the action, aborts the pending
 * connect on the event channel and is rethrown wrapped as an initialize cleanup. Create sets the
 * singleton and Delete clears it, so getInstance returns null outside that span.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Waits for the event channel connection.
 */
public class CStateConnectingEventChannel extends CStateConfiguring {

    /**
     * Shared instance that other states pass to ChangeState; it is null until Create runs.
     */
    private static CStateConnectingEventChannel _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateConnectingEventChannel
     */
    public static CStateConnectingEventChannel getInstance() {
        return _Instance;
    }
    
    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateConnectingEventChannel();
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }

    @Override
    public void Do(StateMachineContext context, Object[] args) {
        CSensorImplementation sensor = (CSensorImplementation) context;
        
        CActionConnectEventChannel action = (CActionConnectEventChannel) context.GetAction(CActionConnectEventChannel.ActionID);
        
        try {
            int timeout = sensor.getTcpTimeout();
            sensor.getLogger().Info(String.format("... waiting for response for %1$sms", timeout));
            
            // Returns once the action signals done or the timeout in milliseconds elapses; any
            // other interrupt reason leaves Do without a state change.
            EInterruptReason interrupt = context.WaitOnActionDone(action.GetServerSyncObj(), 67, timeout);
            
            if (interrupt == EInterruptReason.ActionsDone) {
                sensor.getLogger().Info("... succeeded");
                ((SensorInterface)sensor.GetInterface()).getAccessibleSensorData().setSensorIp(action.getSensorIp());
                action.Done();

                // start no action, but init pinging.
                sensor.StartChannelMonitoring();
                
                context.ChangeState(CStatePingingEventChannel.getInstance(),
                        context.GetAction(CActionPingEventChannel.ActionID));                
            } else if (interrupt == EInterruptReason.Timeout) {
                sensor.getLogger().Error(String.format("... timed out after %1$sms", timeout));
                throw new ExceptionTimeout();
            }
        } catch (RuntimeException e) {
            sensor.getLogger().Info("... failed", e);
            action.Done();
            // Runs on every RuntimeException path, including failures after the action reported
            // done, so the event channel connect is aborted before the initialize cleanup is
            // raised.
            sensor.getConnector().AbortConnect(sensor.getEventChannel());
            throw new ExceptionCleanupInitialize(e);
        } 
    }

    @Override
    public SensorState GetExternalState() {
        return SensorState.Connecting;
    }
}
