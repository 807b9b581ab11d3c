package leica.disto.api.HardwareInterface;

/**
* Event supported by the sensor.
*/
public enum EEvent
{
	/**
	* axis motor stopped moving
	*/
	MotorStopped,
	/**
	 * The value of each event is its position, so inserting an event shifts the values of all
	 * later events.
	 */
	RemoteControlKeyPressed,
	/**
	* battery charge level changed
	*/
	BatteryStateChanged,
	/**
	* inclination plane changed, user has leveled to different plane
	*/
	InclinationPlaneChanged,
	/**
	* calibration state changed
	*/
	Calibration,
	/**
	* device system state changed
	*/
	SystemMessage,
	/**
	* polar measurement
	*/
	MeasurePolar,
	/**
	* polar measurement with image
	*/
	MeasurePolarWithImage;

    public int getValue()
    {
        return this.ordinal();
    }

    public static EEvent forValue(int value)
    {
        // Throws for a value that is not a valid position.
        return values()[value];
    }

}
