package leica.disto.api.GeoMath;

/**
 * Contains real operations on/with angles.
 */
public class Angle {
	/**
	 * Gets the shortest angle between two angles.
	 *
	 * @param dAlpha1 the first angle, in radian.
	 * @param dAlpha2 the second angle, in radian.
	 * @return the shortest angle between two angle, in radian.
	 */
	public static double GetShortest(double dAlpha1, double dAlpha2) {
		dAlpha1 = NormalAbsolute(dAlpha1);
		dAlpha2 = NormalAbsolute(dAlpha2);
		// Both angles lie in [0, 2pi) at this point, so the raw difference lies in (-2pi, 2pi).
		// Under pi it is already the shortest way.
		if (Math.abs((dAlpha2 - dAlpha1)) < MathConstants.Pi) {
			return dAlpha2 - dAlpha1;
		} else {
			// Otherwise the shortest way wraps through zero, so the sign flips. For example, 0.1
			// and 6.2 give -(2pi - 6.1), which is about -0.083.
			return ((int) Math.signum((dAlpha1 - dAlpha2)))
					* (MathConstants.Pi2 - Math.abs((dAlpha2 - dAlpha1)));
		}
	}

	/**
	 * Normalise an angle to an angle between 0(incl.) und 2 pi (excl.).
	 *
	 * @param dAngle
	 *            angle in radian.
	 * @return absolute, normed angle in radian.
	 */
	public static double NormalAbsolute(double dAngle) {
		// Java's % keeps the sign of the dividend, so -1 gives -1 here and then 2pi - 1 below.
		dAngle = dAngle % MathConstants.Pi2;
		if (dAngle < 0.0) {
			dAngle = dAngle + MathConstants.Pi2;
		}
		return dAngle;
	}

	/**
	 * Generates a relative angle, which is between + C_Pi(excl.) and - C_Pi(incl.).
	 *
	 * @param dAngle
	 *            angle in radian.
	 * @return relative, normed angle in radian.
	 */
	public static double NormalRelative(double dAngle) {
		dAngle = dAngle % MathConstants.Pi2;
		if (dAngle < 0.0) {
			// A remainder of exactly -pi is kept, so -pi is included and +pi maps to -pi.
			if (dAngle < -MathConstants.Pi) {
				dAngle = dAngle + MathConstants.Pi2;
			}
		} else if (dAngle >= MathConstants.Pi) {
			dAngle = dAngle - MathConstants.Pi2;
		}
		return dAngle;
	}
}
