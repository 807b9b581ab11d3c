package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EInterruptReason;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;

/**
 * Command context "GetFace".
 */
public class CStateGettingFace extends CStateProcessing {

    private static CStateGettingFace _Instance;

    /**
     * Return the singleton instance of this class.
     * @return CStateGettingFace
     */
    public static CStateGettingFace getInstance() {
        return _Instance;
    }

    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateGettingFace();
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }

    /**
     * Interface method: GetFace
     * Action: CActionGetFace
     * Transition: CStateReady
     * 
     * @param context as CSensorImplementation
     * @param args not used
     */
    @Override
    public void Do(StateMachineContext context, Object[] args) {
        CSensorImplementation sensor = (CSensorImplementation) context;
        
        CActionGetFace action = (CActionGetFace) context.GetAction(CActionGetFace.ActionID);
        SyncObjectTyped getFace = (SyncObjectTyped) action.GetServerSyncObj();
        CCommandSensor command = (CCommandSensor) context.GetCurrentCommandContext();

        // This wait has no timeout and no catch, so a response that never comes blocks the state,
        // and failures go straight to the caller.
        EInterruptReason interrupt = context.WaitOnActionDone(getFace);

        // Any other interrupt reason leaves the action pending and the state unchanged.
        if (interrupt == EInterruptReason.ActionsDone) {
            // get face state
            Response response = sensor.getCommandInterpreter().Translate(getFace);

            // assemble command context result
            command.AssembleResult(response);
            action.Done();
            context.ChangeState(CStateReady.getInstance());
        }        
    }
}
