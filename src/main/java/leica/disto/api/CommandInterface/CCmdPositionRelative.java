/*
 * Represents a relative positioning command that behaves like the absolute one except that Execute
 * returns "pr: !": getAnglesToMove pairs each requested axis with its angle.
 */
package leica.disto.api.CommandInterface;

import java.util.HashMap;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.Communication.Message;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.PositioningAxis;

public abstract
class CCmdPositionRelative extends CCmdPosition
{
    /**
     * A fresh map is keyed only by axes whose angle is not NaN; with V=-5 alone the result is
     * {Vertical=-5.0}.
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

    public CCmdPositionRelative(String p_CommandStr, ECommand p_Command, HashMap<EDataIdentifier, CToken> p_ValueParams)
    {
        super(p_CommandStr, p_Command, p_ValueParams);
    }

    public Message Execute(StateMachineContext p_DistoStateMachine)
    {
        // The state machine is not used, and the reply is constant.
        return (new Message("pr: !", ""));
    }

}
