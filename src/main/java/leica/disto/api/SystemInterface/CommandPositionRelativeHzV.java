/*
 * Shifts the sensor by relative Hz and V angles of one angle type; it extends CCommandSensor and
 * so carries no axis. Execute retains the command on the context, cast to CSensorImplementation,
 * then calls the two-angle PositionRelative and returns false, leaving completion to a later
 * signal as the single-axis relative move does.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAngle;

public class CommandPositionRelativeHzV extends CCommandSensor
{
    private PositioningAngle _AngleType = PositioningAngle.values()[0];
    private double _HzAngle;
    private double _VAngle;

    public CommandPositionRelativeHzV(StateMachineContext clientSyncObj, double hzAngle, double vAngle, PositioningAngle angleType)
    {
    	super(clientSyncObj);
        _HzAngle = hzAngle;
        _VAngle = vAngle;
        _AngleType = angleType;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CSensorImplementation implementation = (CSensorImplementation)_Context;
        CStateSensor stateSensor = (CStateSensor)state;

        // keep this command so that its completion can be signalled later
        implementation.RetainClientSyncObj(this);

        stateSensor.PositionRelative(_Context, _HzAngle, _VAngle, _AngleType);

        return false;
    }
}
