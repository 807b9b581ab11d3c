package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.EDataIdentifier;

// <summary>
// Action for requesting values
// </summary>
public class CActionGetValue extends Action {
    // <summary>
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.GetValue.getValue();
    
    // <summary> Name of requested value </summary>
    private EDataIdentifier _Id = EDataIdentifier.values()[0];
    
    /**
     * The identifier defaults to the first EDataIdentifier constant when setID is never called.
     */
    public final EDataIdentifier getID() {
        return this._Id;
    }
    
    public final void setID(EDataIdentifier value) {
        this._Id = value;
    }
    
    public CActionGetValue(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the generation of GetValue activities </summary>
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        // The identifier is read at execute time, so setID must be called before the action runs.
        return ((CSensorImplementation)_Context).getCommandInterpreter().GetValue(this.getID());
    }
}
