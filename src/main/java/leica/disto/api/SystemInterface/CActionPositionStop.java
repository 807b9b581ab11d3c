package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

public class CActionPositionStop extends CActionPosition {
    
    // <summary>
    //  Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.PositionStop.getValue();
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionPositionStop(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the generation of PositionStop activities </summary>    
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation. The axis comes from the CActionPosition base.
        return ((CSensorImplementation)_Context).getCommandInterpreter().PositionStop(this.getAxis());
    }
}
