/*
 * Pixel width and height of VGA resolution, 640 by 480.
 */
package leica.disto.api.HardwareInterface;

public class ResolutionVGA
{
	public static final int Width = 640;
	public static final int Height = 480;
}
