/*
 * Maps the two positioning directions to their integer codes and back: getValue returns a
 * constant's code, and forValue looks a code up in a shared map that each constant fills while it
 * is constructed.
 */
package leica.disto.api.HardwareInterface;

public enum PositioningDirection
{
	Positive(80),
	Negative(78);

	PositioningDirection(int value)
	{
		this.intValue = value;
		PositioningDirection.getMappings().put(value, this);
	}
	private int intValue;
	private static java.util.HashMap<Integer, PositioningDirection> mappings;
	/**
	 * The map is created lazily because enum constants are constructed before other static field
	 * initializers run, so a field initializer would leave the map null inside the constructor;
	 * forValue returns null for any code that is not registered.
	 */
	private static java.util.HashMap<Integer, PositioningDirection> getMappings()
	{
		if (mappings == null)
		{
			synchronized (PositioningDirection.class)
			{
				if (mappings == null)
				{
					mappings = new java.util.HashMap<Integer, PositioningDirection>();
				}
			}
		}
		return mappings;
	}

	public int getValue()
	{
		return intValue;
	}

	public static PositioningDirection forValue(int value)
	{
		return getMappings().get(value);
	}
}
