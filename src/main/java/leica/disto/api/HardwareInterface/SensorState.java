package leica.disto.api.HardwareInterface;

///
/// <param name="Undefined">Default state of the sensor.</param>
/// <param name="Disconnected">The sensor is not ready for use and not initialized.
/// This is also the state used for error output.
/// </param>
/// <param name="Connecting">The sensor is connecting.</param>
/// <param name="Initializing">The sensor is initializing.</param>
/// <param name="Ready">The sensor is ready.</param>
/// <param name="Busy">The sensor is busy.</param>
/// <param name="Moving">The measuring unit is moving to a position or pointing further towards the target.</param>
/// <param name="OffLevel">The measuring unit is off level.</param>
/// <param name="PinRequired">The SIM card is locked by a pin.</param>
/// <param name="PukRequired">The SIM card is locked by a puk.</param>
/// <param name="Locked">The sensor was locked</param>
public enum SensorState
{
	Undefined,
	Disconnected,
	Connecting,
	Initializing,
	Ready,
	Busy,
	Moving,
	OffLevel,
	PinRequired,
	PukRequired,
	Locked;

	/**
	 * The value is the declaration ordinal, so reordering or inserting constants changes the
	 * numbers exchanged with other code.
	 */
	public int getValue()
	{
		return this.ordinal();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for values outside 0..10 instead of returning null,
	 * unlike the map-based enums.
	 */
	public static SensorState forValue(int value)
	{
		return values()[value];
	}
}
