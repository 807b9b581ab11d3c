package leica.disto.api.GeoMath;

/**
 * Some mathematical constants which are important for angle determination.
 */
public final class MathConstants {
	/**
	 * This is the same double as Math.PI.
	 */
	public final static double Pi = 3.141592653589793;

	/**
	 * 2 * pi
	 */
	public final static double Pi2 = (2 * Pi);

	/**
	 * pi / 2
	 */
	public final static double PiHalf = (Pi / 2);

	/**
	 * It stands for a very small value.
	 */
	public final static double SmallValue = 0.00001;
}
