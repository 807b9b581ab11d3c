/*
 * Gives each system error its own bit so that several errors can be combined in one int mask.
 * getValue returns the bit, and forValue resolves single-bit values through the map filled by the
 * constructors.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of SystemError as bitflags.
*/
public enum ESystemError
{
	/**
	* UART
	*/
	UART(0x0001),
	/**
	* level sensor
	*/
	LevelSensor(0x0002),
	/**
	* EDM
	*/
	EDM(0x0004),
	/**
	* CAM
	*/
	CAM(0x0008),
	/**
	* Last
	*/
	Last(0x8000);

    private int intValue;
    private static java.util.HashMap<Integer, ESystemError> mappings;
    private static java.util.HashMap<Integer, ESystemError> getMappings()
    {
        if (mappings == null)
        {
            synchronized (ESystemError.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, ESystemError>();
                }
            }
        }
        return mappings;
    }

    ESystemError(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    /**
     * A combined mask such as 0x0005 (UART plus EDM) is not a key and returns null, so a mask must
     * be split into single bits before lookup.
     */
    public static ESystemError forValue(int value)
    {
        return getMappings().get(value);
    }
}
