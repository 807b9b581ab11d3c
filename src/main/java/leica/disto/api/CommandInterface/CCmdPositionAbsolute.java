/*
 * Represents an absolute positioning command: getAnglesToMove pairs each requested axis with its
 * target angle, and Execute returns the fixed reply "pa: !".
 */
package leica.disto.api.CommandInterface;

import java.util.HashMap;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.Communication.Message;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.PositioningAxis;

public abstract
class CCmdPositionAbsolute extends CCmdPosition
{
    /**
     * A fresh map is keyed only by axes whose angle is not NaN; with Hz=30 alone the result is
     * {Horizontal=30.0}.
     */
    public final HashMap<PositioningAxis, Double> getAnglesToMove()
    {
        HashMap<PositioningAxis, Double> l_Angles = new HashMap<PositioningAxis, Double>();
        for (PositioningAxis l_axis : this.getAxesToMove())
        {
            l_Angles.put(l_axis, this.Angle(l_axis));
        }
        return l_Angles;
    }

    public CCmdPositionAbsolute(String p_CommandStr, ECommand p_Command, HashMap<EDataIdentifier, CToken> p_ValueParams)
    {
        super(p_CommandStr, p_Command, p_ValueParams);
    }

    public Message Execute(StateMachineContext p_DistoStateMachine)
    {
        // The state machine is not used, and the reply is constant.
        return (new Message("pa: !", ""));
    }

}
