/*
 * Waits up to the sensor's TCP timeout for a get-value action, passes the translated string result
 * to the sensor to obtain a device type, and branches on it. One type starts a pin status check by
 * reusing the pin action with a status request. The other starts sensor initialization directly.
 * An error reply or any other type raises an unsupported device type exception. Command interface
 * exceptions become a stop cleanup, and other RuntimeExceptions abort the interpreter and become
 * an initialize cleanup, with the get-value action closed before each rethrow.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.EDeviceType;
import leica.disto.api.HardwareInterface.EPinAction;

/**
 * Gets the device type as a string, which is translated to a known enumeration value.
 */
public class CStateGettingDeviceType extends CStateConfiguring {

    private static CStateGettingDeviceType _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateGettingDeviceType
     */
    public static CStateGettingDeviceType getInstance() {
        return _Instance;
    }
    
    /**
     * Startup handling.
     */
    public static void Create() {
        _Instance = new CStateGettingDeviceType();
    }
    
    /**
     * Cleanup handling.
     */
    public static void Delete() {
        _Instance = null;
    }
    
    /**
     * Interface method.
     * Action: CActionGetValue
     * Transition:
     *  for Disto3D - CStateSecurityGettingPinStatus
     *  for DistoLD5Plus - sensor initialization (StartSensorInit).
     *
     * @param context as CSensorImplementation
     * @param args not used.
     */
    @Override
    public void Do(StateMachineContext context, Object[] args) {
        CSensorImplementation sensor = ((CSensorImplementation) context);
        
        CActionGetValue action = (CActionGetValue) context.GetAction(CActionGetValue.ActionID);        
        SyncObjectTyped getValue = (SyncObjectTyped) action.GetServerSyncObj();
        
        try {            
            // Other interrupt reasons than done or timeout return with no state change and leave
            // the action open.
            EInterruptReason interrupt = context.WaitOnActionDone(getValue, 67, sensor.getTcpTimeout());
            
            if (interrupt == EInterruptReason.ActionsDone) {
                Response response = sensor.getCommandInterpreter().Translate(getValue);
                EDeviceType deviceType = sensor.UpdateDeviceType((String)response.getResult());
        
                // An error reply is rejected even though a device type was already derived from
                // its result above.
                if (response.getIsError()) {
                    // The identifier logged is the one the brand state set before handing over
                    // this action.
                    sensor.getLogger().Warn(String.format("get value %1$s failed with error @E%2$04d", action.getID().toString(), response.getErrorCode()));
                    action.Done();
                    throw new ExceptionUnsupportedDeviceType();
                }
        
                action.Done();
                // A null device type makes the switch throw NullPointerException, which the
                // RuntimeException branch turns into an initialize cleanup.
                switch (deviceType) {
                case Disto3D:
                    // start pin check
                    CActionPin pinAction = (CActionPin) context.GetAction(CActionPin.ActionID);
                    // The pin action is shared, so its pin and action kind are overwritten here
                    // before the status check starts.
                    pinAction.setPin(-1);
                    pinAction.setPinAction(EPinAction.Status);
                    context.ChangeState(CStateSecurityGettingPinStatus.getInstance(),pinAction);
                    break;
                    
                case DistoLd5Plus:
                    
                    StartSensorInit(sensor);
                    break;
                    
                // Any enum value other than the two handled ones is rejected the same way as an
                // error reply.
                default:
                    throw new ExceptionUnsupportedDeviceType();                     
                }                
            } else if (interrupt == EInterruptReason.Timeout) {
                sensor.getLogger().Error("Getting deviceType timed out after " + sensor.getTcpTimeout());
               throw new ExceptionTimeout();
            }            
        } catch (ExceptionCommandInterface e) {
            action.Done();
            throw new ExceptionCleanupStop(e);
        } catch (RuntimeException e) {
            sensor.getLogger().Error(String.format("get value %1$s failed", action.getID().toString()), e);
            action.Done();
            sensor.getCommandInterpreter().Abort();
            throw new ExceptionCleanupInitialize(e);
        }      
    }
}
