package leica.disto.api.HardwareInterface;

import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.GeoMath.SensorDirection;

/**
 * The current data of a sensor: state, modes, axis data, and error and warning flags.
 */
public interface ISensorData
{
	/**
	* Get operating hours of the sensor
	*/
	double getOperatingHours();

	/**
	* Get sensor IP address.
	*/
	String getSensorIp();

	/**
	* Get device type.
	*/
	EDeviceType getDeviceType();

	/**
	* Get current sensor state.
	*/
	SensorState getState();

	/**
	* Get current laser mode.
	*/
	LaserMode getLaserMode();

	/**
	* Get current level mode.
	*/
	LevelMode getLevelMode();

	/**
	* Get sensor direction.
	*/
	SensorDirection getSensorDirection();

	/**
	* Get sensor serial number.
	*/
	int getSerialNumber();

	/**
	* Get equipment number.
	*/
	int getEquipmentNumber();

	/**
	* Get current vertical axis face.
	*/
	VerticalAxisFace getFace();

	/**
	* Get current image mode.
	*/
	ImageMode getImageMode();

	/**
	* Get current image zoom.
	*/
	ImageZoom getImageZoom();

	/**
	* Get current image brightness.
	*/
	ImageBrightness getImageBrightness();

	/**
	* Get current inclination plane state.
	*/
	InclinationPlaneState getInclinationPlaneState();

	/**
	* Get current battery state.
	*/
	SensorBatteryState getBatteryState();

	/**
	* Get current security state, true when secure access is enabled.
	*/
	boolean getSecurityEnabled();


       /**
		* Get level sensitivity setting.
		*/
	TiltSensorMode getLevelSensitivity();

	/**
	 * The error and warning words are bit masks made of the ESystemError and ESystemWarning
	 * values.
	 */
	int GetErrors();
	void SetErrors(int errors);

	int GetWarnings();
	void SetWarnings(int warnings);

	IAxisData AxisData(PositioningAxis axis);

	/**
	 * Set and Clear change one flag in the matching mask.
	 */
	void Set(ESystemError error);
	void Clear(ESystemError error);

	void Set(ESystemWarning warning);
	void Clear(ESystemWarning warning);

	/**
	 * True when the bit of that flag is set in its mask.
	 */
	boolean IsSet(ESystemError error);
	boolean IsSet(ESystemWarning warning);

	void Reset();
}
