/*
 * Requests an image snapshot at a given resolution and merges a later response into it. Execute
 * asks the CStateSensor to snap with the stored resolution. In AssembleResult, while no result is
 * held it defers to the base class; once a result exists, that result's payload is taken as a
 * SnapshotImage and the new response's payload is set as its SensorDirection.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.CommandInterface.Response;
import leica.disto.api.CommandInterface.SnapshotImage;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.ImageResolution;

public class CommandImageSnap extends CCommandSensor
{
    private ImageResolution _ImageResolution;
    public final ImageResolution getImageResolution()
    {
        return _ImageResolution;
    }

    public CommandImageSnap(StateMachineContext clientSyncObj, ImageResolution imageResolution)
    {
    	super(clientSyncObj);
    	getImageResolution();
    	_ImageResolution = ImageResolution.values()[0];
        _ImageResolution = imageResolution;
    }

    @Override
    public boolean Execute(SubsystemState state)
    {
        CStateSensor stateSensor = (CStateSensor)state;
        stateSensor.ImageSnap(_Context, _ImageResolution);
        
        return true;
    }

    @Override
    public void AssembleResult(Response result)
    {
        if (getResult() != null)
        {
            SnapshotImage si = (SnapshotImage)((Response)getResult()).getResult();
            si.setDirection((SensorDirection)result.getResult());
        }
        else
            super.AssembleResult(result);
    }
}
