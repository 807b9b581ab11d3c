package leica.disto.api.HardwareInterface;

/**
* Enum of level modes.
*/
public enum LevelMode
{
	/**
	* Disabled. Level sensor disabled.
	*/
	Disabled('D'),

	/**
	* Enabled. Level sensor enabled.
	*/
	Enabled('E'),

	/**
	* Immediate. Level sensor enabled, returns the actual values immediately.
	*/
	Immediate('I'),

	/**
	* Suspend. Level sensor temporary suspended.
	*/
	Suspend('L'),

	/**
	* Resume. Level sensor resumed.
	*/
	Resume('U'),

	/**
	* Calibrate. Level sensor calibration.
	*/
	Calibrate('C');

    /**
     * Each value is a character code. Suspend uses 'L' and Resume uses 'U', not their first
     * letters.
     */
    private int intValue;
    private static java.util.HashMap<Integer, LevelMode> mappings;
    /**
     * The map is created lazily because the constructors run before any static field is set.
     */
    private static java.util.HashMap<Integer, LevelMode> getMappings()
    {
        if (mappings == null)
        {
            synchronized (LevelMode.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, LevelMode>();
                }
            }
        }
        return mappings;
    }

    LevelMode(int value)
    {
        intValue = value;
        // Each mode adds itself under its character code.
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static LevelMode forValue(int value)
    {
        // Returns null for a character that is not listed.
        return getMappings().get(value);
    }
}
