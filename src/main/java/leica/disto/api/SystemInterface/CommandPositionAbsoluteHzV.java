/*
 * Positions the sensor to absolute Hz and V angles of one angle type in a single command; unlike
 * CommandPositionAbsolute it extends CCommandSensor and stores no axis. Execute retains the
 * command on the context, cast to CSensorImplementation, before calling the two-angle
 * PositionAbsolute, and returns false, leaving completion to a later signal.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAngle;

public class CommandPositionAbsoluteHzV extends CCommandSensor
{
    private PositioningAngle _AngleType = PositioningAngle.values()[0];
    private double _HzAngle;
    private double _VAngle;

    public CommandPositionAbsoluteHzV(StateMachineContext clientSyncObj, double hzAngle, double vAngle, PositioningAngle angleType)
    {
    	super(clientSyncObj);
        _HzAngle = hzAngle;
        _VAngle = vAngle;
        _AngleType = angleType;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CSensorImplementation implemenation = (CSensorImplementation)_Context;
        CStateSensor stateSensor = (CStateSensor)state;

        implemenation.RetainClientSyncObj(this);

        stateSensor.PositionAbsolute(_Context, _HzAngle, _VAngle, _AngleType);

        // completion is not signalled here
        return false;
    }
}
