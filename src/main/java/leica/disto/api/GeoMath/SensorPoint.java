package leica.disto.api.GeoMath;

/**
 * Normalized measurement of the instrument related to a target.
 */
public class SensorPoint extends IdentifiedObject {
	/**
	 * Gets or sets Horizontal direction to the target in RAD
	 */
	public double _Hz;

	public double getHz() {
		return _Hz;
	}

	public void setHz(double value) {
		_Hz = value;
	}

	/**
	 * Gets or sets Vertical angle in RAD (0 top)
	 */
	public double _V;

	public double getV() {
		return _V;
	}

	public void setV(double value) {
		_V = value;
	}

	/**
	 * Gets or sets Real distance to prism in M
	 */
	public double _Dist;

	public double getDist() {
		return _Dist;
	}

	public void setDist(double value) {
		_Dist = value;
	}

	/**
	 * Gets or sets Compensated Horizontal direction to the target in RAD
	 */
	public double _NiHz;

	public double getNiHz() {
		return _NiHz;
	}

	public void setNiHz(double value) {
		_NiHz = value;
	}

	/**
	 * Gets or sets Compensated Vertical angle in RAD (0 top)
	 */
	public double _NiV;

	public double getNiV() {
		return _NiV;
	}

	public void setNiV(double value) {
		_NiV = value;
	}

	/**
	 * Gets or sets Compensator quality description.
	 */
	public InclinationPlaneState _CompensatorState = InclinationPlaneState.values()[0];

	public InclinationPlaneState getCompensatorState() {
		return _CompensatorState;
	}

	public void setCompensatorState(InclinationPlaneState value) {
		_CompensatorState = value;
	}

	public int _SensorSerialNumber;

	/**
	 * Gets/sets the serial number of the sensor, used for this measurement.
	 */
	public final int getSensorSerialNumber() {
		return _SensorSerialNumber;
	}

	public final void setSensorSerialNumber(int value) {
		_SensorSerialNumber = value;
	}

	/**
	 * Constructor
	 */
	public SensorPoint() {
		// NaN marks the values as not measured. A serial number of -1 and the state Disabled mark
		// that no sensor was used.
		this(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, InclinationPlaneState.Disabled, -1);
	}

	/**
	 * Constructor
	 */
	public SensorPoint(double Hz, double V, double Dist, double NiHz, double NiV,
			InclinationPlaneState CompensatorState, int SensorSerialNumber) {
		_Hz = Hz;
		_V = V;
		_Dist = Dist;
		_NiHz = NiHz;
		_NiV = NiV;
		_CompensatorState = CompensatorState;
		_SensorSerialNumber = SensorSerialNumber;
	}

	/**
	 * Gets the horizontal length to the target.
	 * 
	 * @return horizontal length in meter.
	 */
	public double GetHorDist() {
		// V is measured from the zenith, so the horizontal part is the distance times sin V. For
		// example, V = pi/2 gives the full distance.
		return this._Dist * Math.sin(this._V);
	}

	/**
	 * Gets the horizontal distance to a target.
	 * 
	 * @param second
	 *            second point.
	 * @return the horizontal distance to another point.
	 */
	public double GetHorDist(SensorPoint second) {
		double dRes = (this.GetHorDist() * this.GetHorDist()) + (second.GetHorDist() * second.GetHorDist());
		// This is the law of cosines in the horizontal plane. The two horizontal lengths are the
		// sides and the Hz difference is the enclosed angle.
		dRes = dRes - ((2.0 * this.GetHorDist()) * second.GetHorDist()) * Math.cos(second.getHz() - this._Hz);
		// Rounding can make a near-zero square slightly negative. Values within 1e-5 are clamped
		// to 0 so that sqrt does not return NaN.
		if (Math.abs(dRes) < MathConstants.SmallValue) {
			dRes = 0.0;
		} else {
			dRes = Math.sqrt(dRes);
		}
		return dRes;
	}

	/**
	 * Gets the vertical length to the target.
	 * 
	 * @return vertical length in meter.
	 */
	public double GetVertDist() {
		// Because V is measured from the zenith, the result is positive above the horizon and
		// negative below it.
		return _Dist * Math.cos(_V);
	}

	/**
	 * Normalizes a sensor measurement to face one, which means the V values gets between 0(incl.) and Pi. This lead to
	 * an increase of the Hz value 180 degrees. The original SensorPoint is unmodified.
	 * 
	 * @return new normalized sensor measurement.
	 */
	public SensorPoint GetInFaceOne() {
		double dHz = Angle.NormalAbsolute(_Hz);
		double dV = Angle.NormalAbsolute(_V);
		double dNiHz = Angle.NormalAbsolute(_NiHz);
		double dNiV = Angle.NormalAbsolute(_NiV);
		if (dV > MathConstants.Pi) {
			dHz = Angle.NormalAbsolute(_Hz + MathConstants.Pi);
			dV = Angle.NormalAbsolute(-dV);
		}
		if (dNiV > MathConstants.Pi) {
			dNiHz = Angle.NormalAbsolute(_NiHz + MathConstants.Pi);
			dNiV = Angle.NormalAbsolute(-dNiV);
		}
		// This creates a new object with a new id. The distance, state and serial number are
		// copied unchanged.
		return new SensorPoint(dHz, dV, _Dist, dNiHz, dNiV, _CompensatorState, _SensorSerialNumber);
	}

	// overrides Object.toString
	public String toString() {
		// If _CompensatorState has been set to null, this throws a NullPointerException.
		return "Hz=" + new Double(_Hz).toString() + " V=" + new Double(_V).toString() + " Dist="
				+ new Double(_Dist).toString() + " NiHz=" + new Double(_NiHz).toString() + " NiV="
				+ new Double(_NiV).toString() + " IState=" + _CompensatorState.toString();
	}
}
