package leica.disto.api.HardwareInterface;

/**
 * Down is 0 and Up is 1, because the value is the position in the list.
 */
public enum ERemoteControlKeyAction
{
	/**
	* remote control key action, key down (pushed)
	*/
	Down,
	/**
	* remote control key action, key up (released)
	*/
	Up;

    public int getValue()
    {
        return this.ordinal();
    }

    public static ERemoteControlKeyAction forValue(int value)
    {
        // Throws for any value other than 0 or 1.
        return values()[value];
    }

}
