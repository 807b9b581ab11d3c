/*
 * Mutable holder for one reading of a sensor's battery voltage and charging level.
 */
package leica.disto.api.HardwareInterface;

public class SensorBatteryState
{
	private int _ChargingLevel = Integer.MIN_VALUE;
	public final int getChargingLevel()
	{
		return _ChargingLevel;
	}
	public final void setChargingLevel(int value)
	{
		_ChargingLevel = value;
	}

	private double _Voltage;
	public final double getVoltage()
	{
		return _Voltage;
	}
	public final void setVoltage(double value)
	{
		_Voltage = value;
	}

	/**
	 * Marks both values as unset: the voltage becomes NaN and the charging level becomes
	 * Integer.MIN_VALUE, matching the field's own default.
	 */
	public SensorBatteryState()
	{
		this(Double.NaN, Integer.MIN_VALUE);
	}

	public SensorBatteryState(double voltage, int chargingLevel)
	{
		_Voltage = voltage;
		_ChargingLevel = chargingLevel;
	}
}
