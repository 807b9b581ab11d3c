/*
 * Checks the connected device's brand. It waits up to the sensor's TCP timeout for a get-value
 * action, translates the reply into an integer brand id and compares it with the expected brand's
 * value. On a match it relabels the same action with the software name identifier and passes it to
 * the device type state. An error reply or a mismatch raises an unsupported brand exception
 * carrying the expected brand. Command interface failures become a stop cleanup, and other
 * RuntimeExceptions abort the command interpreter and become an initialize cleanup; the action is
 * closed before each rethrow.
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
import leica.disto.api.HardwareInterface.EBrand;
import leica.disto.api.HardwareInterface.EDataIdentifier;

/**
 * Checks the brand of the connected device.
 */
public class CStateGettingBrand extends CStateConfiguring {

    private static CStateGettingBrand _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateGettingBrand
     */
    public static CStateGettingBrand getInstance() {
        return _Instance;
    }
    
    /**
     * Startup handling.
     */
    public static void Create() {
        _Instance = new CStateGettingBrand();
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
     * Transition: CStateGettingDeviceType checks the device type (part two).
     * @param context as CSensorImplementation
     * @param args not used
     */
    @Override
    public void Do(StateMachineContext context, Object[] args) {
        CSensorImplementation sensor = ((CSensorImplementation) context);

        CActionGetValue action = (CActionGetValue) context.GetAction(CActionGetValue.ActionID);
        SyncObjectTyped getValue = (SyncObjectTyped) action.GetServerSyncObj();
        
        try {            
            // Blocks until the get-value action reports done or the TCP timeout in milliseconds
            // passes; other interrupt reasons fall through with no transition.
            EInterruptReason interrupt = context.WaitOnActionDone(getValue, 67, sensor.getTcpTimeout());
            
            // expected brand depends on the build flavor
            EBrand expected;
            // This comparison is always true, so expected is always SyvaRa.
            if ("examplebrand".equals("examplebrand")) {
                expected = EBrand.SyvaRa;
            } else {
                expected = EBrand.Leica;
            }
            
            if (interrupt == EInterruptReason.ActionsDone) {
                Response response = sensor.getCommandInterpreter().Translate(getValue);
                if (response.getIsError()) {
                    // %04d pads the error code to four digits, so code 7 is logged as @E0007.
                    sensor.getLogger().Warn(String.format("get value %s failed with error @E%04d", action.getID(), response.getErrorCode()));
                    action.Done();
                    throw new ExceptionUnsupportedBrand(expected);
                }

                // check for similar brand
                int brandId = (Integer)response.getResult();
                
                action.Done();
                // Compares with the enum's numeric value: a reply of 2 passes only if the expected
                // brand's getValue is 2.
                if (brandId != expected.getValue()) {
                    sensor.getLogger().Warn(String.format("Connecting unsupported device brand %1$s. Disconnect!", brandId));
                    throw new ExceptionUnsupportedBrand(expected);
                }
                else {
                    // check for device type
                    action.setID(EDataIdentifier.SwName);
                    context.ChangeState(CStateGettingDeviceType.getInstance(), action);
                }
                
            } else if (interrupt == EInterruptReason.Timeout) {
                sensor.getLogger().Error(String.format("Getting deviceType timed out after %1$sms", sensor.getTcpTimeout()));                
                throw new ExceptionTimeout();
            }            
        } catch (ExceptionCommandInterface e) {
            action.Done();
            throw new ExceptionCleanupStop(e);
        } catch (RuntimeException e) {
            sensor.getLogger().Error(String.format("get value %1$s failed", action.getID()), e);
            action.Done();
            sensor.getCommandInterpreter().Abort();
            throw new ExceptionCleanupInitialize(e);
        }
    }
}
