package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.HardwareInterface.ImageMode;

/**
 * Pre power off sensor state.
 */
public class CStatePrePoweringOff
    extends
        CStateProcessing
{
    /**
     * First step of power off: disable the live image, then power off.
     */
    private static CStatePrePoweringOff _Instance;

    public static CStatePrePoweringOff getInstance()
    {
        return _Instance;
    }

    public static void Create()
    {
        _Instance = new CStatePrePoweringOff();
    }

    public static void Delete()
    {
        _Instance = null;
    }

    @Override
    public void Do( StateMachineContext context, Object[] params )
    {
        CSensorImplementation sensor = (CSensorImplementation)context;
        CActionSetImageMode setImageModeAction =
            (CActionSetImageMode)context.GetAction( CActionSetImageMode.ActionID );
        SyncObjectTyped response = (SyncObjectTyped)setImageModeAction
            .GetServerSyncObj();

        // Waits without a timeout; any reason other than ActionsDone leaves the state unchanged.
        EInterruptReason reason = context.WaitOnActionDone( response );
        if( reason == EInterruptReason.ActionsDone )
        {
            // action finished
            // map raw response to Response message to get error code
            Response imageModeResponse =
                sensor.getCommandInterpreter().Translate( response );

            // if no error occurred, update image mode
            if( !imageModeResponse.getIsError() )
            {
                // update external image state
                sensor.UpdateImageMode( ImageMode.LiveImageDisabled );
            }
            else
            {
                // log error, but still continue with powering off
                sensor.getLogger().Warn(
                    String.format(
                        "set image mode to %1$s failed with error @E%2$04d",
                        setImageModeAction.getImageMode().toString(),
                        imageModeResponse.getErrorCode() ) );
            }

            // action has been processed, cleanup...
            setImageModeAction.Done();

            // now, proceed with the power off state
            context.ChangeState( CStatePoweringOff.getInstance(), context
                .GetAction( CActionPowerOff.ActionID ) );
        }
    }
}
