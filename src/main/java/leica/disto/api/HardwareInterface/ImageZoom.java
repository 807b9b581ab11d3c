/*
 * Encodes the four zoom steps as the character codes 'W', 'N', 'T' and 'S', stored as ints. Each
 * constructor adds its constant to a lazily created map that forValue reads.
 */
package leica.disto.api.HardwareInterface;

public enum ImageZoom
{
	/**
	* image zoom: Wide
	*/
	Wide('W'),
	/**
	* image zoom: Normal
	*/
	Normal('N'),
	/**
	* image zoom: Tele
	*/
	Tele('T'),
	/**
	* image zoom: Super
	*/
	Super('S');

    private int intValue;
    private static java.util.HashMap<Integer, ImageZoom> mappings;
    private static java.util.HashMap<Integer, ImageZoom> getMappings()
    {
        if (mappings == null)
        {
            synchronized (ImageZoom.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, ImageZoom>();
                }
            }
        }
        return mappings;
    }

    ImageZoom(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static ImageZoom forValue(int value)
    {
        // Returns null for any other code; 'S' here means Super and is unrelated to the 'S' used
        // by ImageMode.
        return getMappings().get(value);
    }
}
