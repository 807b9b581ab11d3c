package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.HardwareInterface.ImageResolution;

// <summary>
// Action for requesting an image
// </summary>
public class CActionImageSnap extends Action {
    // <summary>
    //  Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.ImageSnap.getValue();    
        
    // Resolution
    private ImageResolution _ImageResolution;    
    public final ImageResolution getImageResolution() {
        return this._ImageResolution;
    }    
    public final void setImageResolution(ImageResolution value) {
        this._ImageResolution = value;
    }
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionImageSnap(StateMachineContext context) {
        super(ActionID, context);
        // Reading the getter here has no effect, because the next line overwrites the field.
        _ImageResolution = this.getImageResolution();
        // The resolution defaults to the first ImageResolution constant unless the caller changes
        // it before execution.
        _ImageResolution = ImageResolution.values()[0];
    }

    // <summary> Executes the generation of ImageSnap activities </summary>
    // <returns>Synchronization object for the operation</returns>
    protected SyncObject ExecuteAction() {
        return ((CSensorImplementation)_Context).getCommandInterpreter().ImageSnap(_ImageResolution);
    }
}
