package leica.disto.api.SystemInterface;

import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.IAxisData;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;

/**  
 * Data  structure for storing axis information of the sensor
 */
public class AxisData implements IAxisData {	   
	
	// <summary> axis </summary>
    public final PositioningAxis getAxis() {
        return this._Axis;
    }
    public final void setAxis(PositioningAxis value) {
        this._Axis = value;
        // _Owner must be non-null before any setter runs; the constructor sets it first for this
        // reason.
        _Owner.Notify();
    }
    /**
     * These initial enum values are overwritten by the constructor, which assigns every field.
     */
    private PositioningAxis _Axis = PositioningAxis.values()[0];
    
    // <summary> corrected angle </summary>
    public final double getAngle() {
        return this._Angle;
    }
    public final void setAngle(double value) {
        this._Angle = value;
        _Owner.Notify();
    }
    private double _Angle;
    
    // <summary> uncorrected angle </summary>
    public final double getNiAngle() {
        return this._NiAngle;
    }
    public final void setNiAngle(double value) {
        this._NiAngle = value;
        _Owner.Notify();
    }
    private double _NiAngle;
    
    // <summary> direction </summary>
    public final PositioningDirection getDirection() {
        return this._Direction;
    }
    public final void setDirection(PositioningDirection value) {
        this._Direction = value;
        _Owner.Notify();
    }
    private PositioningDirection _Direction = PositioningDirection.values()[0];
    
    // <summary> velocity </summary>
    public final int getVelocity() {
        return this._Velocity;
    }
    public final void setVelocity(int value) {
        this._Velocity = value;
        _Owner.Notify();
    }
    private int _Velocity;
    
    // <summary> state </summary>    
    public final AxisState getState() {
        return this._State;
    }
    public final void setState(AxisState value) {
        this._State = value;
        _Owner.Notify();
    }
    private AxisState _State = AxisState.values()[0];
   
    
    // <summary> Constructor </summary>
    // <param name='owner'> Belonging to SensorData</param>
    // <param name='axis'>axis</param>
    // <param name='angle'> corrected angle</param>
    // <param name='direction'> direction of movement</param>
    // <param name='velocity'> velocity </param>
    public AxisData(SensorData owner, PositioningAxis axis, double angle,
            PositioningDirection direction, int velocity) 
	{		
		// The owner is assigned before the other fields. The constructor assigns fields directly,
		// not through the setters, so construction sends no Notify.
		_Owner = owner;
		_Axis = axis;
		_Angle = angle;			
		// A new axis starts with the uncorrected angle equal to the corrected one until setNiAngle
		// gives a separate value.
		_NiAngle = this._Angle;
		_Direction = direction;
		_Velocity = velocity;
		// Every axis starts as Stopped whatever direction and velocity were passed.
		_State = AxisState.Stopped;
	}
	
		
    // <summary> Interface owner reference </summary>
    private SensorData _Owner;
}
