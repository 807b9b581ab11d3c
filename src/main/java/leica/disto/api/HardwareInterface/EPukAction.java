/*
 * Uses the same codes as the matching EPinAction constants, 115 for Set, 99 for Check and 103 for
 * Get, with no Status entry. It resolves codes back through a map filled during construction.
 */
package leica.disto.api.HardwareInterface;

public enum EPukAction
{
	Set(115),
	Check(99),
	Get(103);

    private int intValue;
    private static java.util.HashMap<Integer, EPukAction> mappings;
    private static java.util.HashMap<Integer, EPukAction> getMappings()
    {
        if (mappings == null)
        {
            synchronized (EPukAction.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, EPukAction>();
                }
            }
        }
        return mappings;
    }

    EPukAction(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static EPukAction forValue(int value)
    {
        // Returns null for unknown codes, including 120, which only EPinAction defines.
        return getMappings().get(value);
    }
}
