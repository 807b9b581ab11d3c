package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.EPinAction;

// <summary>
// Action for pin handling
// </summary>
public class CActionPin extends Action {
    // <summary>
    //  Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.Pin.getValue();    
        
    // Pin action
    private EPinAction _Action;    
    public final EPinAction getPinAction() {
        return this._Action;
    }    
    public final void setPinAction(EPinAction value) {
        this._Action = value;
    }
        
    
    // Pin
    private int _Pin;    
    public final int getPin() {
        return this._Pin;
    }    
    public final void setPin(int value) {
        this._Pin = value;
    }
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionPin(StateMachineContext context) {
        super(ActionID, context);
        // The pin action defaults to the first EPinAction constant, and the pin number defaults to
        // 0.
        _Action = EPinAction.values()[0];
    }

    // <summary> Executes the generation of Pin activities </summary>
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        // Both values are read at execute time, so they must be set before the action runs.
        return ((CSensorImplementation)_Context).getCommandInterpreter().Pin(_Action, _Pin);
    }
}
