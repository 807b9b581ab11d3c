/*
 * Waits for an image snap action whose allowed time grows with the requested image resolution. It
 * assembles the translated reply as the command result, whether or not it is an error. A clean
 * reply moves on to angle measurement with the measure-angle action. An error reply is logged and
 * returns to the ready state, so the caller sees the error only through the assembled result. A
 * timeout is logged and raised. Command interface failures become a stop cleanup, and other
 * RuntimeExceptions abort the interpreter and become an initialize cleanup after the action is
 * closed.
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
import leica.disto.api.HardwareInterface.Definitions;

/**
 * Supports command context 'GetImage'.
 */
public class CStateGettingImageSnap extends CStateProcessing {

    private static CStateGettingImageSnap _Instance;

    /**
     * Return the singleton instance.
     * @return CStateGettingImageSnap
     */
    public static CStateGettingImageSnap getInstance() {
        return _Instance;
    }

    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateGettingImageSnap();
    }

    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }

    /**
     * 
     * Interface method.
     * Action: CActionImageSnap
     * Transition: CStateMeasuringAngle on success, otherwise CStateReady.
     *
     * CStateGettingImageSnap#Do:
     * - Assemble the response from ImageSnap sensor action as command context result.
     * - Without error, continue with measuring angle by changing to CStateMeasuringAngle.
     *   Else log a warning and return to state ready.
     *
     * @param context
     * @param args not used
     */
    @Override
    public void Do(StateMachineContext context, Object[] args) {
        CSensorImplementation sensor = (CSensorImplementation) context;
        
        CActionImageSnap action = (CActionImageSnap) context.GetAction(CActionImageSnap.ActionID);
        SyncObjectTyped imageSnap = (SyncObjectTyped) action.GetServerSyncObj();
        // The command context is read before waiting, so the result goes to the command that was
        // current when Do started.
        CCommandSensor command = (CCommandSensor) sensor.GetCurrentCommandContext();

        try {
            // Scales the TCP timeout by a resolution-dependent factor: a 2000 ms TCP timeout with
            // a factor of 3 gives 6000 ms to wait.
            int timeout = sensor.getTcpTimeout() * Definitions.GetTimeoutFactor(action.getImageResolution());        
            EInterruptReason interrupt = context.WaitOnActionDone(imageSnap, 67, timeout);
            
            // Other interrupt reasons return with no state change and leave the snap action open.
            if (interrupt == EInterruptReason.ActionsDone) {
                Response image = sensor.getCommandInterpreter().Translate(imageSnap);
                    
                // Assembled before the branch, so both the success and error paths report the
                // reply to the command.
                command.AssembleResult(image);
                action.Done();
                if (!image.getIsError()) {
                    context.ChangeState(CStateMeasuringAngle.getInstance(), context.GetAction(CActionMeasureAngle.ActionID));
                }
                else {
                    sensor.getLogger().Warn(String.format("image snap %1$s failed with error @E%2$04d", action.getImageResolution().toString(), image.getErrorCode()));
                    context.ChangeState(CStateReady.getInstance());
                }
            } else if (interrupt == EInterruptReason.Timeout) {
                // Logs the scaled timeout rather than the plain TCP timeout.
                sensor.getLogger().Error(String.format("image snap %1$s timed out after %2$sms", action.getImageResolution().toString(), timeout));
                throw new ExceptionTimeout();
            }            
        } catch (ExceptionCommandInterface e) {
            action.Done();
            throw new ExceptionCleanupStop(e);
        } catch (RuntimeException e) {
            sensor.getLogger().Error(String.format("image snap %1$s failed", action.getImageResolution().toString()));
            action.Done();
            sensor.getCommandInterpreter().Abort();
            throw new ExceptionCleanupInitialize(e);
        }
    }
}
