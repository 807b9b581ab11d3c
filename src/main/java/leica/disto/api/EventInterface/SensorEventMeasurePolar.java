package leica.disto.api.EventInterface;

import leica.disto.api.CommandInterface.SnapshotImage;
import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorPoint;
import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.SensorState;
import leica.disto.api.JavaParts.Base64;

/**
 * a sensor event holding information of a completed polar measuring
 */
public class SensorEventMeasurePolar
		extends
			SensorEvent
{

	/**
	 * point where the sensor aimed
	 */
	private SensorPoint _SensorPoint;
	/**
	 * point where the sensor aimed
	 */
	public final SensorPoint getSensorPoint()
	{
		return _SensorPoint;
	}

	/**
	 * an image snapshot taken after the measurement was done
	 */
	private SnapshotImage _Image;
	/**
	 * an image snapshot taken after the measurement was done
	 */
	public final SnapshotImage getImage()
	{
		return _Image;
	}

	/**
	 * creates a new SensorEventMeasurePolar. The event contains data of the point where the
	 * sensor aimed.
	 */
	public SensorEventMeasurePolar(SensorPoint sensorPoint)
	{
		this(EEvent.MeasurePolar, sensorPoint, 0, 0, null);
	}

	/**
	 * creates a new SensorEventMeasurePolar. The event contains data of the point where the
	 * sensor aimed and an image snapshot.
	 */
	public SensorEventMeasurePolar(SensorPoint sensorPoint, double imageX, double imageY, String imageBase64Data)
	{
		this(EEvent.MeasurePolarWithImage, sensorPoint, imageX, imageY, imageBase64Data);
	}




	private SensorEventMeasurePolar(EEvent eventType, SensorPoint sensorPoint, double imageX, double imageY, String imageBase64Data)
	{
		super(eventType, 0, SensorState.Undefined); // no error

		_SensorPoint = sensorPoint;

		// Only the image form decodes the Base64 data; the plain form leaves _Image null.
		if (eventType == EEvent.MeasurePolarWithImage) {
			// A null or malformed Base64 string fails here inside the constructor, after the event
			// text has already been parsed.
			_Image = new SnapshotImage(Base64.decode(imageBase64Data, 4), new Point(imageX,
						imageY));
		}
	}
}
