/*
 * Numbers the sensor subsystems 0 through 8, with All as 0. getValue gives a subsystem's number,
 * and forValue turns a number back into its constant through a map that each constant fills during
 * construction.
 */
package leica.disto.api.HardwareInterface;

public enum SensorSubsystem
{
	All(0),
	Edm(1),
	Hax(2),
	Vax(3),
	Cco(4),
	Lev(5),
	Mon(6),
	Cam(7),
	Cmd(8);

	SensorSubsystem(int value)
	{
		this.intValue = value;
		SensorSubsystem.getMappings().put(value, this);
	}
	private int intValue;
	private static java.util.HashMap<Integer, SensorSubsystem> mappings;
	/**
	 * The map is built lazily because enum constants run their constructors before other static
	 * initializers. For a number outside 0–8, forValue returns null.
	 */
	private static java.util.HashMap<Integer, SensorSubsystem> getMappings()
	{
		if (mappings == null)
		{
			synchronized (SensorSubsystem.class)
			{
				if (mappings == null)
				{
					mappings = new java.util.HashMap<Integer, SensorSubsystem>();
				}
			}
		}
		return mappings;
	}

	public int getValue()
	{
		return intValue;
	}

	public static SensorSubsystem forValue(int value)
	{
		return getMappings().get(value);
	}
}
