package leica.disto.api.GeoMath;

/**
 * Normalized direction measurement.
 */
public class SensorDirection extends IdentifiedObject implements Cloneable {
	/**
	 * Gets or sets Horizontal direction to the target in RAD
	 */
	private double _Hz;

	public double getHz() {
		return _Hz;
	}

	public void setHz(double value) {
		_Hz = value;
	}

	/**
	 * Gets or sets Vertical angle in RAD (0 top)
	 */
	private double _V;

	public double getV() {
		return _V;
	}

	public void setV(double value) {
		_V = value;
	}

	/**
	 * Gets or sets Compensated Horizontal direction to the target in RAD
	 */
	private double _NiHz;

	public double getNiHz() {
		return _NiHz;
	}

	public void setNiHz(double value) {
		_NiHz = value;
	}

	/**
	 * Gets or sets Compensated Vertical angle in RAD (0 top)
	 */
	private double _NiV;

	public double getNiV() {
		return _NiV;
	}

	public void setNiV(double value) {
		_NiV = value;
	}

	/**
	 * Gets or sets Compensator quality description.
	 */
	private int _CompensatorState;

	public int getCompensatorState() {
		return _CompensatorState;
	}

	public void setCompensatorState(int value) {
		_CompensatorState = value;
	}

	/**
	 * Constructor
	 */
	public SensorDirection() {
		// NaN marks the angles as not measured. The state 5 is kept as given.
		this(Double.NaN, Double.NaN, Double.NaN, Double.NaN, 5);
	}

	/**
	 * Constructor
	 */
	public SensorDirection(double hz, double v, double niHz, double niV, int compensatorState) {
		_Hz = hz;
		_V = v;
		_NiHz = niHz;
		_NiV = niV;
		_CompensatorState = compensatorState;
	}

	/**
	 * Clone.
	 */
	public SensorDirection Clone() {
		try {
			// This is a shallow copy that keeps the same id, so the clone equals the original.
			return (SensorDirection) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Normalizes a sensor direction measurement to face one, which means the V values gets between 0(incl.) and Pi.
	 * This lead to an increase of the Hz value 180 degrees. The original SensorPoint is unmodified.
	 * 
	 * @return new direction measurement across all four quadrants.
	 */
	public SensorDirection GetInFaceOne() {
		double dHz = Angle.NormalAbsolute(this._Hz);
		double dV = Angle.NormalAbsolute(this._V);
		double dNiHz = Angle.NormalAbsolute(this._NiHz);
		double dNiV = Angle.NormalAbsolute(this._NiV);
		// For a V past pi, the telescope is turned through the zenith. Hz gains pi and V becomes
		// 2pi - V, so V = 4.0 gives about 2.28.
		if (dV > MathConstants.Pi) {
			dHz = Angle.NormalAbsolute(this._Hz + MathConstants.Pi);
			dV = Angle.NormalAbsolute(-dV);
		}
		// The compensated pair is flipped on its own test, so raw and compensated values may end
		// up in different faces.
		if (dNiV > MathConstants.Pi) {
			dNiHz = Angle.NormalAbsolute(this._NiHz + MathConstants.Pi);
			dNiV = Angle.NormalAbsolute(-dNiV);
		}
		// This creates a new object with a new id, so the result never equals the source.
		return new SensorDirection(dHz, dV, dNiHz, dNiV, this._CompensatorState);
	}
}
