package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

public class CActionPositionGo extends CActionPosition {
    
    // <summary>
    //  Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.PositionGo.getValue();
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionPositionGo(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the generation of PositionGo activities </summary>    
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation. The axis comes from the CActionPosition base.
        return ((CSensorImplementation)_Context).getCommandInterpreter().PositionGo(this.getAxis());
    }
}
