package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

// <summary>
// Action for requesting axis positions
// </summary>
public class CActionMeasureAngle extends Action {
    // <summary>
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.MeasureAngle.getValue();

    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionMeasureAngle(StateMachineContext context) {
        super(ActionID, context);
    }

    // <summary> Executes the generation of MeasureAngle activities </summary>
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation. The returned SyncObject comes straight from
        // the command interpreter.
        return ((CSensorImplementation)_Context).getCommandInterpreter().MeasureAngle();
    }
}
