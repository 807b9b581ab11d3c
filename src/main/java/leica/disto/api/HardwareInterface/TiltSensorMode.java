package leica.disto.api.HardwareInterface;

/**
 * Modes are sent as 0..2, and forValue returns null for any other number.
 */
public enum TiltSensorMode
{
	/// The compensator will always adjust the orientation to the gravity force as long as the total horizontal or total
	/// vertical tilt is between -100 gon and +100 gon and if no movement is detected.
	Sensitive(0),
	Rugged(1),
	/// The compensator will adjust the orientation only at the beginning.
	Disabled(2);

	TiltSensorMode(int value)
	{
		this.intValue = value;
		TiltSensorMode.getMappings().put(value, this);
	}
	private int intValue;
	private static java.util.HashMap<Integer, TiltSensorMode> mappings;
	/**
	 * Lazy because the constructors register into this map before static initializers run.
	 */
	private static java.util.HashMap<Integer, TiltSensorMode> getMappings()
	{
		if (mappings == null)
		{
			synchronized (TiltSensorMode.class)
			{
				if (mappings == null)
				{
					mappings = new java.util.HashMap<Integer, TiltSensorMode>();
				}
			}
		}
		return mappings;
	}

	public int getValue()
	{
		return intValue;
	}

	public static TiltSensorMode forValue(int value)
	{
		return getMappings().get(value);
	}
}
