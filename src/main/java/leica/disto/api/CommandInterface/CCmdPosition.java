/*
 * Turns a positioning command's identifier map into up to two target angles, one horizontal and
 * one vertical, plus whether they are corrected (Hz, V) or not corrected (NiHz, NiV). An angle
 * that stays NaN means its axis is not requested. getAxesToMove and Angle read these fields so
 * subclasses can build per-axis targets; Execute is left to them.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;
import java.util.HashMap;

import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;

public abstract 
class CCmdPosition extends CCmd
{
    /**
     * This starts as the first enum constant and is overwritten by whichever branch below sets an
     * angle last.
     */
    private PositioningAngle _AngleType = PositioningAngle.values()[0];
        public final PositioningAngle getAngleType()
        {
            return this._AngleType;                    
        }
    
    // NaN marks an axis that is not to be moved
    private double _HzAngle = Double.NaN;                      
    /**
     * This field is protected, unlike the horizontal one, so subclasses can write the vertical
     * angle directly.
     */
    protected double _VAngle = Double.NaN;
    /**
     * Returns NaN for an axis that was not given; any axis other than the two handled ones throws
     * IllegalArgumentException.
     */
    public final double Angle(PositioningAxis p_Axis)
    {
        switch (p_Axis)
        {
            case Horizontal: return this._HzAngle;
            case Vertical: return this._VAngle;
            default: throw new IllegalArgumentException("p_Axis " + p_Axis + "must be either " + PositioningAxis.Horizontal.name() +" or " + PositioningAxis.Vertical.name()); 
        }
    }
        
            
    /**
     * A new list is built on each call, with Horizontal always before Vertical; with only V given,
     * the result is [Vertical].
     */
    public final ArrayList<PositioningAxis> getAxesToMove() 
    {         
        ArrayList<PositioningAxis> l_Axes = new ArrayList<PositioningAxis>();         
        if (!Double.isNaN(this._HzAngle)) 
        {                     
            l_Axes.add(PositioningAxis.Horizontal);                 
        }                 
        if (!Double.isNaN(this._VAngle)) 
        {                     
            l_Axes.add(PositioningAxis.Vertical);                 
        }             
        return l_Axes;     
    }         
                 
    public CCmdPosition(String p_CommandStr, ECommand p_Command, HashMap<EDataIdentifier, CToken> p_DataParams) 
    {         
        super(p_CommandStr, p_Command, p_DataParams);                                  
                   
        // The map must hold one or two entries, since there is at most one angle per axis.
        if (p_DataParams.size() > 2 || p_DataParams.size() < 1) 
        {         
            throw new ExceptionCommandInterface(p_DataParams.toString(), 0);        
        }         
        
        // At least one of the four known angle keys must be present.
        if ((!p_DataParams.containsKey(EDataIdentifier.Hz) && !p_DataParams.containsKey(EDataIdentifier.V))
             &&(!p_DataParams.containsKey(EDataIdentifier.NiHz) && !p_DataParams.containsKey(EDataIdentifier.NiV))) 
        {                
            throw new ExceptionCommandInterface(p_DataParams.toString(), 0);         
        }                          
        
        // If both Hz and NiHz are present, Hz wins and NiHz is ignored.
        if(p_DataParams.containsKey(EDataIdentifier.Hz))
        {
            this._HzAngle = p_DataParams.get(EDataIdentifier.Hz).GetDoubleValue();
            this._AngleType = PositioningAngle.Corrected;
        }
        else if (p_DataParams.containsKey(EDataIdentifier.NiHz)) 
        {                 
            this._HzAngle = p_DataParams.get(EDataIdentifier.NiHz).GetDoubleValue();
            this._AngleType = PositioningAngle.NotCorrected;             
        }
                           
        // The vertical axis is handled after the horizontal one, so its type overrides: {NiHz=10,
        // V=20} sets both angles with AngleType Corrected.
        if (p_DataParams.containsKey(EDataIdentifier.V)) 
        {                 
            this._VAngle = p_DataParams.get(EDataIdentifier.V).GetDoubleValue();
            this._AngleType = PositioningAngle.Corrected;             
        }             
        else
            if (p_DataParams.containsKey(EDataIdentifier.NiV))
            {
                this._VAngle = p_DataParams.get(EDataIdentifier.NiV).GetDoubleValue();
                this._AngleType = PositioningAngle.NotCorrected;
            }
    }
            
}
