package leica.disto.api.HardwareInterface;

import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorDirection;

import tangible.RefObject;

/**
* Live image data.
*/
public interface ILiveImage
{
	/**
	* Get the live image data with its direction, crosshair and face.
	*/
	void Get(RefObject<SensorDirection> direction, RefObject<Point> crosshair, RefObject<VerticalAxisFace> faceSide, RefObject<byte[]> data, RefObject<Integer> length);

	/**
	* Set the live image data.
	*/
	void Set(byte[] data, int length);
}
