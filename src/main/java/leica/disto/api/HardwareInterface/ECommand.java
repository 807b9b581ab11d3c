/*
 * Numbers the commands by declaration position: getValue returns the ordinal and forValue indexes
 * values(), so Invalid is 0 and inserting or reordering constants shifts every later code.
 */
package leica.disto.api.HardwareInterface;

public enum ECommand
{
	/**
	* Invalid command
	*/
	Invalid,

	Ping,

	Pin,
	Puk,

	PowerOff,

	LaserMode,
	LevelMode,

	MeasureIncline, // for tilt sensor
	MeasureAngle, // for angle sensor
	MeasurePolar,

	PositionVelocity,
	PositionDirection,
	PositionGo,
	PositionStop,
	PositionAbsolute,
	PositionRelative,

	GetFace,
	GetMotorStatus,

	ImageMode,
	ImageZoom,
	ImageBrightness,
	ImageSnap,

	GetValue,
	SetValue,

	SaveUserCalibration,
	ResetUserCalibration,

	GetTemperature,
	GetBattery;

    public int getValue()
    {
        return this.ordinal();
    }

    public static ECommand forValue(int value)
    {
        // A negative or too large code throws ArrayIndexOutOfBoundsException instead of yielding
        // Invalid.
        return values()[value];
    }
}
