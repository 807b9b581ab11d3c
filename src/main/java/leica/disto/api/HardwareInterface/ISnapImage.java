package leica.disto.api.HardwareInterface;

import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorDirection;

/**
* Snap image data.
*/
public interface ISnapImage
{
	/**
	* Get the direction of the camera at the moment of capturing the image.
	*/
	SensorDirection getDirection();

	/**
	* Get the crosshair positions at the moment of capturing the image.
	* (Camera pixel)
	*/
	Point getCrosshair();

	/**
	* Get the image data.
	*/
	byte[] getData();
}
