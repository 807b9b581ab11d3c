/*
 * Pixel width and height of QVGA resolution, 320 by 240.
 */
package leica.disto.api.HardwareInterface;

public class ResolutionQVGA
{
	public static final int Width = 320;
	public static final int Height = 240;
}
