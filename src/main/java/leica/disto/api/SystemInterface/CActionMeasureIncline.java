package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

// <summary>
// Action for requesting inclination raw values
// </summary>
public class CActionMeasureIncline extends Action {
    // <summary>
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.MeasureIncline.getValue();

    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionMeasureIncline(StateMachineContext context) {
        super(ActionID, context);
    }    
    
    // <summary> Executes the generation of GetInclination activities </summary>
    // <returns> Synchronization object for the operation </returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation. The returned SyncObject comes straight from
        // the command interpreter.
        return ((CSensorImplementation)_Context).getCommandInterpreter().MeasureIncline();
    }
}
