/*
 * Stores the two live image states as the character codes 'S' and 'R', widened to int. getValue
 * returns the code and forValue maps it back, giving null for any other code.
 */
package leica.disto.api.HardwareInterface;

/**
* Enum of image modes.
*/
public enum ImageMode
{
	/**
	* disabled
	*/
	LiveImageDisabled('S'),
	/**
	* enabled
	*/
	LiveImageEnabled('R');

    private int intValue;
    private static java.util.HashMap<Integer, ImageMode> mappings;
    private static java.util.HashMap<Integer, ImageMode> getMappings()
    {
        if (mappings == null)
        {
            synchronized (ImageMode.class)
            {
                if (mappings == null)
                {
                    mappings = new java.util.HashMap<Integer, ImageMode>();
                }
            }
        }
        return mappings;
    }

    ImageMode(int value)
    {
        // The char argument arrives as its numeric value, for example 82 for 'R'.
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    public static ImageMode forValue(int value)
    {
        return getMappings().get(value);
    }
}
