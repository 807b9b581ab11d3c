/*
 * Carries a pin action and an integer pin, and on Execute passes both with the inherited context
 * to the CStateSensor's Pin call, returning true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.EPinAction;

public class CommandPin extends CCommandSensor
{
    /**
     * The enum default is overwritten by the constructor.
     */
    private EPinAction _Action = EPinAction.values()[0];
    private int _Pin;

    public CommandPin(StateMachineContext clientSyncObj, EPinAction action, int pin)
    {
    	super(clientSyncObj);
        _Action = action;
        _Pin = pin;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.Pin(_Context, _Action, _Pin);
        return true;
    }
}
