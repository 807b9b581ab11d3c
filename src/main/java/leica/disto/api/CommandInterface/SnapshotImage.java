/*
 * Holds a snapshot's JPEG bytes and crosshair point, plus a direction set afterwards through
 * either setter; the two setters are interchangeable.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.ISnapImage;

public class SnapshotImage implements ISnapImage
{

	private byte[] _JpgData;

	private SensorDirection _Direction;

	private Point _Crosshair;

	public SnapshotImage(byte[] jpgData, Point crosshair)
	{
		_JpgData = jpgData;
		// A null crosshair throws NullPointerException here; the byte array, unlike the crosshair,
		// is stored as the given reference.
		_Crosshair = crosshair.clone();
	}

	public final byte[] getData()
	{
		// Returns the stored array itself, so changes by the caller are seen by this object.
		return _JpgData;
	}

	public final SensorDirection getDirection()
	{
		return _Direction;
	}

	public final void setDirection(SensorDirection value)
	{
		_Direction = value;
	}

	public final void SetDirection(SensorDirection value)
	{
		_Direction = value;
	}

	public final Point getCrosshair()
	{
		return _Crosshair;
	}
}
