package leica.disto.api.HardwareInterface;

/**
* Selects if an angle will be returned as measured (not corrected)
* or as corrected.
*/
public enum PositioningAngle
{
	/**
	 * Polar measurement returns corrected horizontal and vertical angle.
	 */
	Corrected,

	/**
	 * Polar measurement returns measured (not corrected) horizontal and vertical angle.
	 */
	NotCorrected;

    /**
     * Corrected is 0 and NotCorrected is 1, so the order of the constants must stay as it is.
     */
    public int getValue()
    {
        return this.ordinal();
    }

    public static PositioningAngle forValue(int value)
    {
        // Throws for any value other than 0 or 1.
        return values()[value];
    }
}
