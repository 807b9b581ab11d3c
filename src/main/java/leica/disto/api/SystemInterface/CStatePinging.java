/*
 * Finishes a ping on the command channel. It waits for the CActionPing reply within the sensor's
 * TCP timeout, translates the reply, passes it to the current command through AssembleResult and
 * returns to CStateReady. Create and Delete set and clear the single instance returned by
 * getInstance. Timeouts are logged and thrown as ExceptionTimeout. Command-interface errors become
 * ExceptionCleanupStop, and other runtime errors abort the command interpreter and become
 * ExceptionCleanupInitialize.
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

public class CStatePinging
    extends
        CStateProcessing
{
    private static CStatePinging _Instance;

    public static CStatePinging getInstance()
    {
        return _Instance;
    }

    public static void Create()
    {
        _Instance = new CStatePinging();
    }

    public static void Delete()
    {
        _Instance = null;
    }

    @Override
    public void Do( StateMachineContext context, Object[] params )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionPing pingAction =
            (CActionPing)sensor.GetAction( CActionPing.ActionID );
        SyncObjectTyped response = (SyncObjectTyped)pingAction.GetServerSyncObj();
        CCommandSensor sensorCommand =
            (CCommandSensor)context.GetCurrentCommandContext();

        try
        {
            EInterruptReason reason =
                context.WaitOnActionDone( response,
                                          67,
                                          sensor.getTcpTimeout() );
            // The ready state is reached whether or not the reply carried an error code, since any
            // error is reported only through AssembleResult. Any other interrupt reason returns
            // with no state change and the action not marked done.
            if( reason == EInterruptReason.ActionsDone )
            {
                // map raw response to Response message
                Response pingResponse =
                    sensor.getCommandInterpreter().Translate( response );

                // check response and either signal/throw if something went wrong
                sensorCommand.AssembleResult( pingResponse );

                // action finished
                pingAction.Done();

                // switch back to ready state
                context.ChangeState( CStateReady.getInstance() );
            }
            else if( reason == EInterruptReason.Timeout )
            {
                sensor.getLogger().Error(
                    String.format(
                        "ping timed out after %1$sms",
                        sensor.getTcpTimeout() ) );
                // The timeout is logged with its value in milliseconds before ExceptionTimeout is
                // thrown.
                throw new ExceptionTimeout();
            }
        }
        catch( ExceptionCommandInterface eci )
        {
            sensor.getLogger().Error(
                "bad response from sensor upon ping", eci );
            pingAction.Done();
            // Both failure paths mark the ping action done before rethrowing, so it is released
            // whatever the outcome.
            throw new ExceptionCleanupStop( eci );
        }
        catch( RuntimeException e )
        {
            sensor.getLogger().Error( "ping failed", e );
            pingAction.Done();
            // Only runtime failures abort the command interpreter, and their wrapper selects
            // initialize-level cleanup.
            sensor.getCommandInterpreter().Abort();
            throw new ExceptionCleanupInitialize( e );
        }
    }
}
