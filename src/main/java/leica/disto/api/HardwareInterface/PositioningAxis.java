/*
 * Identifies the axis to move by the character code 'H', 'V' or 'B' (both axes), stored as int.
 * Constants register themselves in a shared map at construction, and forValue resolves codes back.
 * Definitions.IsValidAngle checks only Horizontal and Vertical, so Both returns 0 there.
 */
package leica.disto.api.HardwareInterface;

/**
 * The axis to be positioned.
 */
public enum PositioningAxis
{
	/**
	* The horizontal axis
	*/
	Horizontal('H'),

	/**
	* The vertical axis
	*/
	Vertical('V'),

	/**
	* Both axes (horizontal and vertical)
	*/
	Both('B');

    private int intValue;
    private static java.util.HashMap<Integer, PositioningAxis> mappings;
    private static java.util.HashMap<Integer, PositioningAxis> getMappings()
    {
        if (mappings == null)
        {
            synchronized (PositioningAxis.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, PositioningAxis>();
                }
            }
        }
        return mappings;
    }

    PositioningAxis(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static PositioningAxis forValue(int value)
    {
        // For example, forValue(86), the code of 'V', returns Vertical.
        return getMappings().get(value);
    }
}
