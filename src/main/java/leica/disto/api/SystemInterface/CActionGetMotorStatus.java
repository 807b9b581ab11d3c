package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

//  <summary>
//  Action for requesting the motor status
//  </summary>
public class CActionGetMotorStatus extends CActionPosition {
    // <summary>
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.GetMotorStatus.getValue();
    
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionGetMotorStatus(StateMachineContext context) {
        super(ActionID, context);
    }
    
 
    // <summary> Executes the generation of MotorStatus activities </summary>
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        // The axis comes from the CActionPosition base; if it was never set, the first
        // PositioningAxis constant is used.
        return ((CSensorImplementation)_Context).getCommandInterpreter().GetMotorStatus(this.getAxis());
    }    
}
