/*
 * Encodes each camera resolution as a character code converted to int and registered in a map
 * during construction, so forValue can turn a received code back into a constant.
 * Definitions.GetTimeoutFactor scales timeouts by resolution, from 50 for Mega down to 1 for Low.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of image resolution.
*/
public enum ImageResolution
{
	/**
	* Megapixel resolution
	*/
	Mega('M'),
	/**
	* High resolution
	*/
	High('H'),
	/**
	* Normal resolution
	*/
	Normal('N'),
	/**
	* Low resolution
	*/
	Low('L'),
	/**
	* ViewFinder resolution
	*/
	ViewFinder('V');

    private int intValue;
    private static java.util.HashMap<Integer, ImageResolution> mappings;
    private static java.util.HashMap<Integer, ImageResolution> getMappings()
    {
        if (mappings == null)
        {
            synchronized (ImageResolution.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, ImageResolution>();
                }
            }
        }
        return mappings;
    }

    ImageResolution(int value)
    {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static ImageResolution forValue(int value)
    {
        // Unknown codes yield null instead of a default.
        return getMappings().get(value);
    }
}
