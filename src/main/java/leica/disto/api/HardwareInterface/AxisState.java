/*
 * Maps each axis motion state to a fixed integer code and back: each constant registers itself
 * under its code in a shared map while it is constructed, and forValue looks codes up there,
 * returning null for any code other than 0, 1 or 2.
 */
package leica.disto.api.HardwareInterface;

/**
 * The axis state.
 */
public enum AxisState
{
	/**
	* axis is stopped
	*/
	Stopped(0),
	/**
	* axis is moving
	*/
    Moving(1),
    /**
    * axis is stopping
    */
    Stopping(2);

    private int intValue;
    private static java.util.HashMap<Integer, AxisState> mappings;
    private static java.util.HashMap<Integer, AxisState> getMappings()
    {
        if (mappings == null)
        {
            synchronized (AxisState.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, AxisState>();
                }
            }
        }
        return mappings;
    }

    AxisState(int value)
    {
        intValue = value;
        // This works inside the constructor because getMappings creates the map on demand.
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static AxisState forValue(int value)
    {
        return getMappings().get(value);
    }
}
