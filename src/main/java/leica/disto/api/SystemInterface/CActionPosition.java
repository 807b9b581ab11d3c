/*
 * Abstract base for positioning actions that stores the target axis and angle type; subclasses
 * read them in ExecuteAction to build the interpreter command, and the action id and context pass
 * to Action unchanged.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;

// <summary>
// Base action for SystemInterface
// </summary>
public abstract class CActionPosition extends Action {        
    // Axis
    private PositioningAxis _Axis = PositioningAxis.values()[0];    
    public final PositioningAxis getAxis() {
        return this._Axis;
    }    
    /**
     * Set this before the action executes, since subclasses either branch on the axis or pass it
     * straight to the command interpreter.
     */
    public final void setAxis(PositioningAxis value) {
        this._Axis = value;
    }
        
    
    // Angle type
    private PositioningAngle _AngleType = PositioningAngle.values()[0];    
    public final PositioningAngle getAngleType() {
        return this._AngleType ;
    }    
    public final void setAngleType(PositioningAngle value) {
        this._AngleType = value;
    }
        
    // <summary> Constructor </summary>
    // <param name="actionId">action id</param>
    // <param name="context">Machine State of invoking instance</param>
    public CActionPosition(int actionId, StateMachineContext context) {
        super(actionId, context);
        // Replaces the field initializer's first enum constant, so new actions use corrected
        // angles unless setAngleType is called before execution.
        _AngleType = PositioningAngle.Corrected;
    }
}
