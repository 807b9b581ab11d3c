/*
 * Completes a relative-positioning command by waiting for the sensor's reply to the
 * CActionPositionRelative action and then starting movement or returning to ready. Create sets the
 * single instance and Delete clears it; getInstance returns that instance. Do waits on the
 * action's server sync object within the sensor's TCP timeout, translates the reply and hands it
 * to the current command. On success it marks the action's axes as moving and switches to
 * CStateMoving. On a device error it logs the requested Hz and V angles, signals completion and
 * switches to CStateReady. Timeouts and runtime failures are logged and turned into exceptions for
 * the state machine.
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
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CStatePRAccelerating
    extends
        CStatePositioning
{
    private static CStatePRAccelerating _Instance;

    public static CStatePRAccelerating getInstance()
    {
        return _Instance;
    }

    public static void Create()
    {
        _Instance = new CStatePRAccelerating();
    }

    public static void Delete()
    {
        _Instance = null;
    }

    @Override
    public void Do( StateMachineContext context, Object[] params )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionPositionRelative positionAction =
            (CActionPositionRelative)sensor.GetAction( CActionPositionRelative.ActionID );
        SyncObjectTyped response = (SyncObjectTyped)positionAction.GetServerSyncObj();
        CCommandSensor sensorCommand =
            (CCommandSensor)context.GetCurrentCommandContext();

        try
        {
            // The wait returns the reason it ended and is bounded by the TCP timeout, which the
            // log below reports in milliseconds.
            EInterruptReason reason =
                context.WaitOnActionDone( response,
                                          67,
                                          sensor.getTcpTimeout() );
            // Any reason other than ActionsDone or Timeout leaves the state unchanged and the
            // action not marked done.
            if( reason == EInterruptReason.ActionsDone )
            {
                // map raw response to Response message
                Response componentResponse =
                    sensor.getCommandInterpreter().Translate( response );

                // check response and either signal/throw if something went wrong
                sensorCommand.AssembleResult( componentResponse );

                // action finished
                positionAction.Done();

                // switch to moving state if no error
                if( !componentResponse.getIsError() )
                {
                    // The axes the command moves are marked moving; each reports its stop.
                    sensor.UpdateAxisState( positionAction.getAxis(),
                                            AxisState.Moving );
                    // The axis state is updated only when the sensor reported no error, unlike the
                    // position-stop state, which sets Stopping before its error check.
                    context.ChangeState( CStateMoving.getInstance() );
                }
                else
                {
                    // error occurred upon sensor command processing
                    sensor.getLogger().Warn(
                        String
                            .format(
                                "position relative to Hz=%1$e, V=%2$e failed with error @E%3$04d",
                                positionAction.getHzAngle(),
                                positionAction.getVAngle(),
                                componentResponse.getErrorCode() ) );
                    // Completion is signalled explicitly on this error path, after AssembleResult,
                    // before the state returns to ready.
                    sensorCommand.SignalCompletion();
                    context.ChangeState( CStateReady.getInstance() );
                }
            }
            else if( reason == EInterruptReason.Timeout )
            {
                // error upon sub system processing, log, handle exception
                sensor.getLogger()
                    .Error(
                        String
                            .format(
                                "position relative timed out after %1$sms",
                                sensor.getTcpTimeout() ) );
                // The timeout is logged at error level before ExceptionTimeout is thrown.
                throw new ExceptionTimeout();
            }
        }
        catch( ExceptionCommandInterface eci )
        {
            // error upon cmd. processing, log, handle exception
            sensor.getLogger().Error( "bad response from sensor", eci );
            positionAction.Done();
            // A bad response is logged, the action is marked done and the error is rethrown as
            // ExceptionCleanupStop.
            throw new ExceptionCleanupStop( eci );
        }
        catch( RuntimeException e )
        {
            // system error upon sub system processing, log, handle exception
            sensor.getLogger().Error(
                String.format(
                    "position relative to Hz=%1$e, V=%2$e failed",
                    positionAction.getHzAngle(),
                    positionAction.getVAngle() ),
                e );
            positionAction.Done();
            // Other runtime failures log the requested angles, mark the action done and abort the
            // command interpreter. They then escalate as ExceptionCleanupInitialize.
            sensor.getCommandInterpreter().Abort();
            throw new ExceptionCleanupInitialize( e );
        }
    }
}
