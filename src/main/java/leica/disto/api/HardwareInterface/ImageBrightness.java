/*
 * Encodes each brightness level as a character code, widened to int when passed to the
 * constructor, so getValue returns for example 72 for High ('H'). forValue converts a received
 * code back through the map that the constants fill during construction.
 */
package leica.disto.api.HardwareInterface;

public enum ImageBrightness
{
	/**
	* image brightness: High
	*/
	High('H'),
	/**
	* image brightness: Middle
	*/
	Middle('M'),
	/**
	* image brightness: Normal
	*/
	Normal('N'),
	/**
	* image brightness: Low
	*/
	Low('L'),
	/**
	* image brightness: Dark
	*/
	Dark('D');

    private int intValue;
    private static java.util.HashMap<Integer, ImageBrightness> mappings;
    private static java.util.HashMap<Integer, ImageBrightness> getMappings()
    {
        if (mappings == null)
        {
            synchronized (ImageBrightness.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, ImageBrightness>();
                }
            }
        }
        return mappings;
    }

    ImageBrightness(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static ImageBrightness forValue(int value)
    {
        // Lookup is case-sensitive: 'h' (104) is not a key and yields null.
        return getMappings().get(value);
    }
}
