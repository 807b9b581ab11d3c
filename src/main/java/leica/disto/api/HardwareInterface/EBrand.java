/*
 * Assigns each brand a fixed integer code. Each constant puts itself into a shared map while it is
 * constructed, so forValue can turn a code back into a brand, for example 2 into GeoMax.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of specialised brand for a type of sensor/instrument.
*/
public enum EBrand
{
	Leica(0),

	SyvaRa(1),
	GeoMax(2);

    private int intValue;
    private static java.util.HashMap<Integer, EBrand> mappings;
    private static java.util.HashMap<Integer, EBrand> getMappings()
    {
        if (mappings == null)
        {
            synchronized (EBrand.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, EBrand>();
                }
            }
        }
        return mappings;
    }

    EBrand(int value)
    {
        intValue = value;
        // Codes must be unique, because a repeated code would replace the earlier constant in the
        // map.
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static EBrand forValue(int value)
    {
        return getMappings().get(value);
    }
}
