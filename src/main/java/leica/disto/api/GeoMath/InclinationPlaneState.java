package leica.disto.api.GeoMath;

import java.util.HashMap;

/**
 * Describes the state of the target inclination plane.
 */
public enum InclinationPlaneState {
	/**
	 * Last measurement was in the same inclination plane as the previous measurements.
	 */
	UpToDate(0),
	/**
	 * Last measurement was in the same inclination plane as the previous.
	 */
	Identical(1),
	/**
	 * Measurement is not in the current inclination plane.
	 */
	Obsolete(2),
	/**
	 * Measurement is in a new inclination plane.
	 */
	Changed(3),
	/**
	 * Comperator state is not available yet.
	 */
	Undefined(4),
	/**
	 * No measurements were taken by any sensor.
	 */
	Disabled(5),
	/**
	 * Determination is not possible (e.g. corner cube not valid because of inclination).
	 */
	Unstable(6);

	/**
	 * The map is filled from the constructors while the constants are built, which is why it is
	 * created lazily and not by a field initialiser.
	 */
	private static HashMap<Integer, InclinationPlaneState> mappings;

	private static HashMap<Integer, InclinationPlaneState> getMappings() {
		if (mappings == null) {
			synchronized (InclinationPlaneState.class) {
				if (mappings == null) {
					mappings = new HashMap<Integer, InclinationPlaneState>();
				}
			}
		}
		return mappings;
	}

	private int intValue;

	private InclinationPlaneState(int value) {
		intValue = value;
		// Duplicate values would overwrite earlier entries. Each constant here uses a distinct
		// value.
		InclinationPlaneState.getMappings().put(value, this);
	}

	public int getValue() {
		return intValue;
	}

	public static InclinationPlaneState forValue(int value) {
		// An unknown value returns null.
		return getMappings().get(value);
	}
}
