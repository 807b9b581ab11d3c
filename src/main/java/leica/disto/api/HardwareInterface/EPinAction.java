/*
 * Ties each pin action to a fixed integer code that getValue returns. The codes do not follow
 * declaration order, so conversion back goes through a map that the constants fill while they are
 * constructed.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of pin actions supported by sensor.
*/
public enum EPinAction
{
	Set(115),
	Check(99),
	Status(120),
	Get(103);

    private int intValue;
    private static java.util.HashMap<Integer, EPinAction> mappings;
    private static java.util.HashMap<Integer, EPinAction> getMappings()
    {
        if (mappings == null)
        {
            synchronized (EPinAction.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, EPinAction>();
                }
            }
        }
        return mappings;
    }

    EPinAction(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static EPinAction forValue(int value)
    {
        // Any code other than 115, 99, 120 or 103 returns null.
        return getMappings().get(value);
    }
}
