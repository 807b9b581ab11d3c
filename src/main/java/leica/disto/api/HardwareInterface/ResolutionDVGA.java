/*
 * Pixel width and height of DVGA resolution, 1280 by 960.
 */
package leica.disto.api.HardwareInterface;

public class ResolutionDVGA
{
	public static final int Width = 1280;
	public static final int Height = 960;
}
