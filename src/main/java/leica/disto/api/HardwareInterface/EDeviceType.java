package leica.disto.api.HardwareInterface;

/**
* Enum of supported sensor/instrument types.
*/
public enum EDeviceType
{
	/**
	* Unknown device type
	*/
	UnknownDevice,

	/**
	* Disto3D
	*/
	Disto3D,
	/**
	* Disto LD5 plus
	*/
	DistoLd5Plus,
	/**
	 * This constant has the same name as its enum type. Its value is its position, 3.
	 */
	EDeviceType;

    public int getValue()
    {
        return this.ordinal();
    }

    /**
     * The value is the position in the list, so the order must stay fixed. A value outside 0 to 3
     * throws.
     */
    public static EDeviceType forValue(int value)
    {
        return values()[value];
    }
}
