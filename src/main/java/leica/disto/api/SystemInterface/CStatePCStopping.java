/*
 * Waits for the sensor's reply to a position-stop command in position-continuous mode and turns
 * that reply into the next state. Create builds the single instance and Delete clears it, so
 * getInstance returns null before Create or after Delete. Do casts the context to
 * CSensorImplementation and takes the CActionPositionStop action and its server sync object. It
 * waits until that action completes or the TCP timeout elapses, then translates the raw reply,
 * reports it to the current command and marks the axis as stopping. It moves to CStatePCMoving on
 * success or to CStateReady when the device returns an error code.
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

/**
 * Position continuous stop async sensor state.
 */
public class CStatePCStopping
    extends
        CStatePCPositionContinuous
{
    private static CStatePCStopping _Instance;

    public static CStatePCStopping getInstance()
    {
        return _Instance;
    }

    public static void Create()
    {
        _Instance = new CStatePCStopping();
    }

    public static void Delete()
    {
        _Instance = null;
    }

    @Override
    public void Do( StateMachineContext context, Object[] params )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionPositionStop stopAction =
            (CActionPositionStop)sensor.GetAction( CActionPositionStop.ActionID );
        SyncObjectTyped response = (SyncObjectTyped)stopAction.GetServerSyncObj();
        CCommandSensor sensorCommand =
            (CCommandSensor)context.GetCurrentCommandContext();

        try
        {
            // The wait reports why it ended, and the sensor's TCP timeout bounds it; the log text
            // below reports that timeout in milliseconds.
            EInterruptReason reason =
                context.WaitOnActionDone( response,
                                          67,
                                          sensor.getTcpTimeout() );
            // Any reason other than ActionsDone or Timeout falls through both branches, so no
            // state change is made and the action is not marked done.
            if( reason == EInterruptReason.ActionsDone )
            {
                // map raw response to Response message
                Response componentResponse =
                    sensor.getCommandInterpreter().Translate( response );

                // check response and signal/throw if something went wrong
                sensorCommand.AssembleResult( componentResponse );

                // action successfully processed
                sensor.UpdateAxisState( stopAction.getAxis(),
                                        AxisState.Stopping );
                // The axis is marked Stopping before the error check, so it is set even when the
                // sensor answered with an error code.
                stopAction.Done();

                // switch to moving state if no error
                if( !componentResponse.getIsError() )
                {
                    context.ChangeState( CStatePCMoving.getInstance() );
                }
                else
                {
                    // error occurred upon position stopping command
                    sensor.getLogger().Warn(
                        String.format(
                            "position stop %1$s failed with error @E%2$04d",
                            stopAction.getAxis().toString(),
                            componentResponse.getErrorCode() ) );
                    // The error code is zero-padded to four digits, so code 42 is logged as
                    // @E0042, and the state falls back to ready instead of moving.
                    context.ChangeState( CStateReady.getInstance() );
                }
            }
            else if( reason == EInterruptReason.Timeout )
            {
                // log, throw timeout exception
                sensor.getLogger().Warn(
                    String.format( "position stop %1$s timed out after %2$sms",
                                   stopAction.getAxis().toString(),
                                   sensor.getTcpTimeout() ) );
                throw new ExceptionTimeout();
            }
        }
        catch( ExceptionCommandInterface eci )
        {
            // error upon cmd. processing, handle exception
            stopAction.Done();
            // Command-interface errors mark the action done and are rethrown wrapped in
            // ExceptionCleanupStop.
            throw new ExceptionCleanupStop( eci );
        }
        catch( RuntimeException e )
        {
            // system error upon sub system processing, log, handle exception
            sensor.getLogger().Error( "position stop failed", e );
            stopAction.Done();
            // Other runtime failures also abort the command interpreter after the action is marked
            // done.
            sensor.getCommandInterpreter().Abort();
            // These failures are wrapped in ExceptionCleanupInitialize rather than
            // ExceptionCleanupStop, which selects the other cleanup path.
            throw new ExceptionCleanupInitialize( e );
        }
    }
}
