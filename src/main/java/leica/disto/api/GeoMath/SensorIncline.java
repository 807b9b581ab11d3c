package leica.disto.api.GeoMath;

/**
 * Normalized inclination measurement of the instrument (not coupled to a target).
 */
public class SensorIncline {
	/**
	 * ‘true’ if values are not compensated and not merged, ‘false’ otherwise.
	 */
	private boolean _Raw;

	public final boolean getRaw() {
		return _Raw;
	}

	/**
	 * Gets or sets horizontal component of inclination in RAD (from hor driven instruments or rotating)
	 */
	private double _IHz;

	public double getIHz() {
		return _IHz;
	}

	public void setIHz(double value) {
		_IHz = value;
	}

	/**
	 * Gets or sets parallel component (to line of sight) of inclination in RAD
	 */
	private double _ILen;

	public double getILen() {
		return _ILen;
	}

	public void setILen(double value) {
		_ILen = value;
	}

	/**
	 * Gets or sets cross component (to line of sight) of inclination in RAD
	 */
	private double _ICross;

	public double getICross() {
		return _ICross;
	}

	public void setICross(double value) {
		_ICross = value;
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
	public SensorIncline(boolean raw) {
		// NaN marks the components as not measured. The state 5 is kept as given.
		this(Double.NaN, Double.NaN, Double.NaN, 5, raw);
	}

	/**
	 * Constructor
	 */
	public SensorIncline(double IHz, double ILen, double ICross, int CompensatorState, boolean raw) {
		// The raw flag can only be set in the constructor.
		_Raw = raw;
		_IHz = IHz;
		_ILen = ILen;
		_ICross = ICross;
		_CompensatorState = CompensatorState;
	}

	// overrides Object.toString
	public String toString() {
		StringBuilder szResult = new StringBuilder();
		szResult.append("IHz=");
		// The %.3f format uses the default locale, so the decimal separator may be a comma.
		szResult.append(String.format("%.3f", this._IHz));
		// Raw values are labelled ILRaw and ICRaw instead, and the compensator state is left out.
		if (_Raw) {
			szResult.append(" ILRaw=");
		} else {
			szResult.append(" ILen=");
		}
		szResult.append(String.format("%.3f", this._ILen));
		if (_Raw) {
			szResult.append(" ICRaw=");
		} else {
			szResult.append(" ICross=");
		}
		szResult.append(String.format("%.3f", this._ICross));
		if (!(_Raw)) {
			szResult.append(" IState=");
			szResult.append(new Integer(this._CompensatorState).toString());
		}
		return szResult.toString();
	}
}
