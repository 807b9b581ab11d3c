/*
 * Waits for the power-off command to complete and then moves on to disconnecting the command
 * channel, whether or not the sensor reported an error. The wait has no timeout argument. Any
 * reason other than ActionsDone returns without a state change. Create, Delete and getInstance
 * manage the single instance.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;

/**
 * Power off sensor state.
 */
public class CStatePoweringOff
    extends
        CStateProcessing
{
    private static CStatePoweringOff _Instance;

    public static CStatePoweringOff getInstance()
    {
        return _Instance;
    }

    public static void Create()
    {
        _Instance = new CStatePoweringOff();
    }

    public static void Delete()
    {
        _Instance = null;
    }

    @Override
    public void Do( StateMachineContext context, Object[] params )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionPowerOff powerOffAction =
            (CActionPowerOff)context.GetAction( CActionPowerOff.ActionID );
        SyncObjectTyped response = (SyncObjectTyped)powerOffAction.GetServerSyncObj();

        // This state uses the wait overload without a timeout, and it catches no exceptions.
        EInterruptReason reason = context.WaitOnActionDone( response );
        if( reason == EInterruptReason.ActionsDone )
        {
            // action finished
            // map raw response to Response message to get error code
            Response powerOffResponse =
                sensor.getCommandInterpreter().Translate( response );

            // if error occurred upon powering off, log it, but still
            // continue with disconnection
            if( powerOffResponse.getIsError() )
            {
                // A device error only produces a warning, so code 7 is logged as "power off failed
                // with error @E0007".
                sensor.getLogger().Warn(
                    String.format(
                        "power off failed with error @E%04d",
                        powerOffResponse.getErrorCode() ) );
            }

            // action finished, switch to command channel disconnection state
            powerOffAction.Done();
            // The disconnect action is fetched from the context and handed to the next state as
            // its parameter.
            context.ChangeState( CStateDisconnectingCommandChannel.getInstance(),
                                 context
                                     .GetAction( CActionDisconnectCommandChannel.ActionID ) );
        }
    }
}
