/*
 * Holds a static, non-final int named Infinite for use as a timeout marker.
 */
package leica.disto.api.JavaParts;

public class Timeout
{
	public static int Infinite = 19212090;
}
