/*
 * Maps the two vertical-axis faces to the codes 1 and 2 and back, through a map that each constant
 * fills in its constructor.
 */
package leica.disto.api.HardwareInterface;

public enum VerticalAxisFace
{
	One(1),
	Two(2);

	VerticalAxisFace(int value)
	{
		this.intValue = value;
		VerticalAxisFace.getMappings().put(value, this);
	}
	private int intValue;
	private static java.util.HashMap<Integer, VerticalAxisFace> mappings;
	/**
	 * The map is created lazily because constructors run before static field initializers.
	 */
	private static java.util.HashMap<Integer, VerticalAxisFace> getMappings()
	{
		if (mappings == null)
		{
			synchronized (VerticalAxisFace.class)
			{
				if (mappings == null)
				{
					mappings = new java.util.HashMap<Integer, VerticalAxisFace>();
				}
			}
		}
		return mappings;
	}

	public int getValue()
	{
		return intValue;
	}

	/**
	 * For any code other than 1 or 2, forValue returns null rather than throwing.
	 */
	public static VerticalAxisFace forValue(int value)
	{
		return getMappings().get(value);
	}
}
