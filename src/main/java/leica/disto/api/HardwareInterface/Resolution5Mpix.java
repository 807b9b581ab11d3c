/*
 * Pixel width and height of the 5 Mpix resolution, as constants.
 */
package leica.disto.api.HardwareInterface;

public class Resolution5Mpix
{
	public static final int Width = 2752;
	public static final int Height = 2004;
}
