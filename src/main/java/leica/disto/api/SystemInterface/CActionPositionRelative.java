package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.HardwareInterface.PositioningAxis;

public class CActionPositionRelative extends CActionPosition {
    
    // <summary>
    //  Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.PositionRelative.getValue();
            
    // <summary> Corrected Horizontal Angle </summary>
    private double _HzAngle;    
    public final double getHzAngle() {
        return _HzAngle;
    }    
    public final void setHzAngle(double value) {
        _HzAngle = value;
    }
    
    // <summary> Corrected Vertical Angle </summary>
    private double _VAngle;    
    public final double getVAngle() {
        return _VAngle;
    }    
    public final void setVAngle(double value) {
        _VAngle = value;
    }
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance </param>
    public CActionPositionRelative(StateMachineContext context) {
        super(ActionID, context);
    }
       
    
    // <summary> Executes the generation of PositionRelative activities </summary>    
    // <returns> Synchronization object for the operation </returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation, otherwise this cast throws.
        CSensorImplementation context = (CSensorImplementation)_Context;
        SyncObject res = null;
        try{
        // A single axis sends only its matching relative angle. Any other axis value sends both
        // angles together.
        if (getAxis() == PositioningAxis.Horizontal)
        {            
            res = context.getCommandInterpreter().PositionRelative(getAxis(), _HzAngle, getAngleType());
        }
        else if (getAxis() == PositioningAxis.Vertical)
        {
            res = context.getCommandInterpreter().PositionRelative(getAxis(), _VAngle, getAngleType());
        }
        else
        {
            res = context.getCommandInterpreter().PositionRelative(_HzAngle, _VAngle, getAngleType());
        }   
        }
        catch(ExceptionCommandInterface eci)
        {
            // A command interface failure is wrapped so that the cleanup stops the async subsystem
            // instead of running on.
            throw new ExceptionCleanupStop(eci);    // Stops the AsyncSubsystem if the command failed
        }
        return res;        
    }
}
