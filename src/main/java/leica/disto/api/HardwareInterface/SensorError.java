package leica.disto.api.HardwareInterface;

/**
 * Error codes reported by the sensor. The hundreds and thousands digits group them by subsystem:
 * 7xx level sensor, 2xx EDM, 21xx Hz axis, 31xx V axis.
 */
public class SensorError
{
	/// <summary>
	/// Lev sensor is initializing.
	/// </summary>
	public static final int LevelSensorInitializing = 700;
	/// <summary>
	/// The level sensor is out of the working range. It cannot be compensated.
	/// </summary>
	public static final int LevOutOfWorkingRange = 701;
	/// <summary>
	/// Calibrating the level sensor is cancelled, e.g. because the user cancelled
	/// a calibration with a lower number of click values
	/// (at least six and a multiple of four values must be clicked)
	/// </summary>
	public static final int LevCalibrationCancelled = 773;
	/// <summary>
	/// The value of the level compensation may be changed because an offset and/or a tilt has occurred that
	/// must be compensated.
	/// </summary>
	public static final int LevCalibrationChanged = 771;
	/// <summary>
	/// The sensor signals are not in the expected EDM working range.
	/// </summary>
	public static final int EdmWorkingRange = 214;
	/// <summary>
	/// The horizontal angle axis has been found blocked.
	/// Please check for any obstructions and restart the instrument.
	/// </summary>
	public static final int HzMotorBlocked = 2152;
	/// <summary>
	/// The horizontal angle axis has been found at a measuring angle beyond mechanical limits.
	/// </summary>
	public static final int HzOutOfRange = 2153;
	/// <summary>
	/// The vertical angle axis has been found blocked.
	/// Please check for any obstructions and restart the instrument.
	/// </summary>
	public static final int VMotorBlocked = 3152;
	/// <summary>
	/// The vertical angle axis has been found at a measuring angle beyond mechanical limits.
	/// </summary>
	public static final int VOutOfRange = 3153;
}
