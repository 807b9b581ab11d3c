/*
 * Encodes laser modes as character codes held as ints, so getValue gives for example 79 for Off
 * ('O'). forValue resolves a code back through the map the constants fill during construction and
 * returns null for unknown codes.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of laser modes.
*/
public enum LaserMode
{
	/**
	* blink
	*/
	Blink('B'),
	/**
	* point
	*/
	Point('P'),
	/**
	* off
	*/
	Off('O'),
	/**
	* continuous
	*/
	Continuous('C');

    private int intValue;
    private static java.util.HashMap<Integer, LaserMode> mappings;
    /**
     * Creates the map on the first call and returns the same instance afterwards.
     */
    private static java.util.HashMap<Integer, LaserMode> getMappings()
    {
        if (mappings == null)
        {
            synchronized (LaserMode.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, LaserMode>();
                }
            }
        }
        return mappings;
    }

    LaserMode(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static LaserMode forValue(int value)
    {
        return getMappings().get(value);
    }
}
