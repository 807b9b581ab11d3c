/*
 * Like ESystemError, gives each warning its own bit, from 0x0001 through 0x0080, so warnings can
 * be ORed into one mask. getValue returns the bit and forValue maps a single bit back to its
 * constant.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of SystemWarning as flags.
*/
public enum ESystemWarning
{
	/**
	* temperature out of range
	*/
	TemperatureOutOfRange(0x0001),
	/**
	* sensor is off level
	*/
	OffLevel(0x0002),
	/**
	* level sensor is initializing
	*/
	LevelSensorInitializing(0x0004),
	/**
	 * Bits 0x0008 to 0x0080 continue the doubling sequence. A new warning needs an unused bit, or
	 * it would share a flag and overwrite a map entry.
	 */
	DeviceLocked(0x0008),
	PinRequired(0x0010),
	PukRequired(0x0020),
	EventChannelBroken(0x0040),
	LevelSensorCalibrating(0x0080);

    private int intValue;
    private static java.util.HashMap<Integer, ESystemWarning> mappings;
    private static java.util.HashMap<Integer, ESystemWarning> getMappings()
    {
        if (mappings == null)
        {
            synchronized (ESystemWarning.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, ESystemWarning>();
                }
            }
        }
        return mappings;
    }

    ESystemWarning(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static ESystemWarning forValue(int value)
    {
        return getMappings().get(value);
    }
}
