/*
 * Holds a sensor IP address; Execute casts the state to CStateSensor and has it connect the
 * inherited context to that address.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

public class CommandConnect extends CCommandSensor
{
    private String _sensorIp;
    public final String getSensorIp()
    {
        return _sensorIp;
    }

    public CommandConnect(StateMachineContext clientSyncObj, String sensorIp)
    {
    	super(clientSyncObj);
        _sensorIp = sensorIp;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.Connect(_Context, _sensorIp);
        // Returns true, whereas the retained positioning commands return false.
        return true;
    }
}
