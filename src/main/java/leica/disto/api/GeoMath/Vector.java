package leica.disto.api.GeoMath;

/**
 * Vector
 */
public class Vector extends IdentifiedObject implements Cloneable {
	/**
	 * Gets or sets the first coordinate.
	 */
	private double _V1;

	public double getV1() {
		return _V1;
	}

	public void setV1(double value) {
		_V1 = value;
	}

	/**
	 * Gets or sets the second coordinate.
	 */
	private double _V2;

	public double getV2() {
		return _V2;
	}

	public void setV2(double value) {
		_V2 = value;
	}

	/**
	 * Gets or sets the third coordinate.
	 */
	private double _V3;

	public double getV3() {
		return _V3;
	}

	public void setV3(double value) {
		_V3 = value;
	}

	/**
	 * Gets or sets the difference in east at the first coordinate of the vector.
	 */
	public double getDeltaEast() {
		return _V1;
	}

	public void setDeltaEast(double value) {
		_V1 = value;
	}

	/**
	 * Gets or sets the difference in north at the second coordinate of the vector.
	 */
	public double getDeltaNorth() {
		return _V2;
	}

	public void setDeltaNorth(double value) {
		_V2 = value;
	}

	/**
	 * Gets or sets the difference in height at the third coordinate of the vector.
	 */
	public double getDeltaH() {
		return _V3;
	}

	public void setDeltaH(double value) {
		_V3 = value;
	}

	/**
	 * Gets the length of this vector.
	 */
	public double getLength() {
		return Math.sqrt((this._V1 * this._V1) + (this._V2 * this._V2) + (this._V3 * this._V3));
	}

	/**
	 * Constructor
	 */
	public Vector(double v1, double v2, double v3) {
		this._V1 = v1;
		this._V2 = v2;
		this._V3 = v3;
	}

	/**
	 * Gets the angle to the second vector.
	 * 
	 * @param other
	 *            the second vector.
	 * @return the angle between this and the second vector in RAD.
	 */
	public double GetAngle(Vector other) {
		double dAngle = 0;
		try {
			// A zero-length vector divides to NaN or infinity here instead of throwing, so the
			// catch does not cover that case.
			double dCos = (Vector.ScalarProduct(this, other) / this.getLength()) / other.getLength();
			// Rounding can push the cosine just past plus or minus 1, where acos would return NaN.
			// It is clamped to exactly plus or minus 1.
			if (Math.abs(dCos) > 1) {
				dCos = (int) Math.signum(dCos);
			}
			// The result lies in [0, pi].
			dAngle = Math.acos(dCos);
		} catch (RuntimeException ex) {
			dAngle = Double.NaN;
		}
		return dAngle;
	}

	/**
	 * Gets whether two vectors are parallel or not, up to a tolerance and the possibility to have a parallel
	 * chirality.
	 * 
	 * @param src1
	 *            first direction.
	 * @param src2
	 *            second direction.
	 * @param dTolerance
	 *            angular tolerance in RAD.
	 * @param bSameDir
	 *            ‘true’ if vectors must point in the same direction, ‘false’ if they may also point in opposite
	 *            directions.
	 * @return ‘true’ if vectors are parallel within tolerance angle, ‘false’ otherwise.
	 */
	public static boolean AreParallel(Vector src1, Vector src2, double dTolerance, boolean bSameDir) {
		double dAngle = src1.GetAngle(src2);
		// GetAngle never returns a negative value, so abs only matters for NaN, which fails both
		// tests.
		if (Math.abs(dAngle) <= dTolerance) {
			return true;
		}
		if (!(bSameDir)) {
			// An angle near pi counts as anti-parallel. Adding pi wraps it near zero, so 3.1
			// becomes about -0.04.
			if (Math.abs(Angle.NormalRelative(dAngle + MathConstants.Pi)) < dTolerance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the cross product of two vectors.
	 * 
	 * @param first
	 *            first direction.
	 * @param second
	 *            second direction.
	 * @return result cross product.
	 */
	public static Vector CrossProduct(Vector first, Vector second) {
		// The components follow the right-hand rule in East, North, Height order.
		double dE = (first.getDeltaNorth() * second.getDeltaH()) - (first.getDeltaH() * second.getDeltaNorth());
		double dN = (first.getDeltaH() * second.getDeltaEast()) - (first.getDeltaEast() * second.getDeltaH());
		double dH = (first.getDeltaEast() * second.getDeltaNorth()) - (first.getDeltaNorth() * second.getDeltaEast());
		return new Vector(dE, dN, dH);
	}

	/**
	 * Gets the scalar product of two vectors.
	 * 
	 * @param first
	 *            first direction.
	 * @param second
	 *            second direction.
	 * @return result scalar product.
	 */
	public static double ScalarProduct(Vector first, Vector second) {
		return ((first._V1 * second._V1) + (first._V2 * second._V2)) + (first._V3 * second._V3);
	}

	/**
	 * The addition of two vectors.
	 * 
	 * @param vecSummand1
	 *            first summand
	 * @param vecSummand2
	 *            second summand
	 * @return new sum vector
	 */
	public static Vector OpAddition(Vector vecSummand1, Vector vecSummand2) {
		return new Vector(vecSummand1._V1 + vecSummand2._V1, vecSummand1._V2 + vecSummand2._V2, vecSummand1._V3
				+ vecSummand2._V3);
	}

	/**
	 * The subtraction of two vectors.
	 * 
	 * @param vecMinuend
	 *            the minuend
	 * @param vecSubtrahend
	 *            the subtrahend
	 * @return the result of the subtraction
	 */
	public static Vector OpSubtraction(Vector vecMinuend, Vector vecSubtrahend) {
		return new Vector(vecMinuend._V1 - vecSubtrahend._V1, vecMinuend._V2 - vecSubtrahend._V2, vecMinuend._V3
				- vecSubtrahend._V3);
	}

	/**
	 * The multiplication a vector by a constant.
	 * 
	 * @param dFactor
	 *            first factor
	 * @param vecFactor
	 *            second factor
	 * @return new result vector
	 */
	public static Vector OpMultiply(double dFactor, Vector vecFactor) {
		return new Vector(dFactor * vecFactor._V1, vecFactor._V2 * dFactor, vecFactor._V3 * dFactor);
	}

	/**
	 * The multiplication a vector by a constant.
	 * 
	 * @param vecFactor
	 *            first factor
	 * @param dFactor
	 *            second factor
	 * @return new result vector
	 */
	public static Vector OpMultiply(Vector vecFactor, double dFactor) {
		return Vector.OpMultiply(dFactor, vecFactor);
	}

	// overrides Object.toString
	public String toString() {
		return "Vector: DeltaEast=" + String.format("%.3f", this._V1) + " DeltaNorth="
				+ String.format("%.3f", this._V2) + " DeltaH=" + String.format("%.3f", this._V3);
	}

	// returns a shallow copy of this vector
	public Vector Clone() throws CloneNotSupportedException {
		// This is a shallow copy that keeps the id, so the clone equals the original.
		return (Vector) super.clone();
	}
}
