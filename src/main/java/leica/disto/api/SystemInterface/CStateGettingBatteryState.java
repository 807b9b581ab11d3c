package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.EventInterface.SensorEventBatteryStateChanged;
import leica.disto.api.HardwareInterface.SensorBatteryState;

/**
 * Supports command context 'GetBatteryState' and triggered by event BatteryStateChanged.
 *
 */
public class CStateGettingBatteryState extends CStateProcessing {

    private static CStateGettingBatteryState _Instance;
    
    /**
     * Return a reference to the singleton instance.
     * @return CStateGettingBatteryState
     */
    public static CStateGettingBatteryState getInstance() {
        return _Instance;
    }
    
    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateGettingBatteryState();
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }

    /**
     * Interface method.
     * Action: CActionGetBatteryState
     * Transition: restores the previous state (processing got "Done" event).
     * 
     * CStateGettingBatteryState#Do:
     * - get battery sensor data by battery event and update sensor data (if necessary).
     * - assemble command context result.
     * 
     * @param context as CSensorImplementation
     * @param args as Object[1] in(0) SensorEventBatteryStateChanged
     */
    @Override
    public void Do(StateMachineContext context, Object[] args) {
        SensorEventBatteryStateChanged event = (args != null ? (SensorEventBatteryStateChanged) args[0] : null);

        CSensorImplementation sensor = ((CSensorImplementation) context);
        Action aAction = context.GetAction(CActionGetBatteryState.ActionID);
        SyncObjectTyped action = (SyncObjectTyped) aAction.GetServerSyncObj();
        CCommandSensor command = (CCommandSensor) context.GetCurrentCommandContext();

        try {
            EInterruptReason interrupt = context.WaitOnActionDone(action, 67, sensor.getTcpTimeout());

            if (interrupt == EInterruptReason.ActionsDone) {
                // return response from sensor (may be not updated)
                Response battery = sensor.getCommandInterpreter().Translate(action);
                
                // On an error response the sensor data is left untouched, but the response is
                // still returned as the command result.
                if (!battery.getIsError()) {
                    // compare with sensor data and update if necessary
                    sensor.UpdateBatteryState((SensorBatteryState)battery.getResult(), event);
                } else {
                    sensor.getLogger().Warn(String.format("get battery failed with error @E%04d", battery.getErrorCode()));
                }
                
                // return response as command context result
                command.AssembleResult(battery);                
                aAction.Done();
                // Returns to the state that was active before, not to a fixed one, because this
                // state can interrupt others on a battery event.
                context.RestoreHistory();
            } else if (interrupt == EInterruptReason.Timeout) {
                sensor.getLogger().Error(String.format("get battery timed out after %1$sms!", sensor.getTcpTimeout()));
                throw new ExceptionTimeout();
            }
        } catch (ExceptionCommandInterface e) {
            throw new ExceptionCleanupStop(e);
        } catch (RuntimeException e) {
            sensor.getLogger().Error("get battery failed", e);
            // Abort discards the pending command before the cleanup is signalled.
            sensor.getCommandInterpreter().Abort();
            throw new ExceptionCleanupInitialize(e);
        }
    }
}
