package leica.disto.api.HardwareInterface;

/**
* Enum of supported network access.
*/
public enum ENetworkAccess
{
	/**
	* WIFI access 
	*/
	Wlan,
	/**
	* Usb access
	*/
	Usb;

    /**
     * Wlan is 0 and Usb is 1, because the value is the position in the list.
     */
    public int getValue()
    {
        return this.ordinal();
    }

    public static ENetworkAccess forValue(int value)
    {
        return values()[value];
    }
}
