/*
 * Handles the reply to a ping sent on the event channel during configuration and chains straight
 * into reading the device brand. Do waits for the CActionPingEventChannel action within the
 * sensor's TCP timeout. On completion it marks the action done, points the shared CActionGetValue
 * action at EDataIdentifier.Device and switches to CStateGettingBrand with that action. The reply
 * is neither translated nor passed to a command here. Create, Delete and getInstance manage the
 * single instance.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupInitialize;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CStatePingingEventChannel
    extends
        CStateConfiguring
{
    private static CStatePingingEventChannel _Instance;

    public static CStatePingingEventChannel getInstance()
    {
        return _Instance;
    }

    public static void Create()
    {
        _Instance = new CStatePingingEventChannel();
    }

    public static void Delete()
    {
        _Instance = null;
    }

    @Override
    public void Do( StateMachineContext context, Object[] params )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionPingEventChannel pingAction =
            (CActionPingEventChannel)sensor
                .GetAction( CActionPingEventChannel.ActionID );
        SyncObjectTyped response = (SyncObjectTyped)pingAction.GetServerSyncObj();
        CCommandSensor sensorCommand =
            (CCommandSensor)context.GetCurrentCommandContext();

        try
        {
            EInterruptReason reason =
                context.WaitOnActionDone( response,
                                          67,
                                          sensor.getTcpTimeout() );
            // Any reason other than ActionsDone or Timeout returns without a state change.
            if( reason == EInterruptReason.ActionsDone )
            {
                // action finished
                pingAction.Done();

                // continue with getting the device brand
                CActionGetValue getValueAction =
                    (CActionGetValue)sensor
                        .GetAction( CActionGetValue.ActionID );
                // The get-value action is also configured by CStateProcessing.GetValue, so its
                // identifier is overwritten here before it is handed to CStateGettingBrand.
                getValueAction.setID( EDataIdentifier.Device );
                context.ChangeState( CStateGettingBrand.getInstance(),
                                     getValueAction );
            }
            else if( reason == EInterruptReason.Timeout )
            {
                // log and throw timeout exception
                sensor.getLogger().Error(
                    String.format(
                        "ping on event channel timed out after %1$sms",
                        sensor.getTcpTimeout() ) );
                // A timeout is logged at error level and leaves through ExceptionTimeout.
                throw new ExceptionTimeout();
            }
        }
        catch( ExceptionCommandInterface eci )
        {
            sensor.getLogger().Error(
                "bad response from sensor upon ping on event channel", eci );
            pingAction.Done();
            // Command-interface errors mark the action done and are rethrown wrapped in
            // ExceptionCleanupStop.
            throw new ExceptionCleanupStop( eci );
        }
        catch( RuntimeException e )
        {
            sensor.getLogger().Error( "ping on event channel failed", e );
            pingAction.Done();
            // A runtime failure here aborts the event interpreter, not the command interpreter as
            // in the command-channel states.
            sensor.getEventInterpreter().Abort();
            throw new ExceptionCleanupInitialize( e );
        }
    }
}
