/*
 * Holds the last known state of one sensor device (image, laser, level and tilt modes, IP,
 * battery, identity numbers, per-axis data and error/warning bit sets) and tells one registered
 * listener about changes. Most setters store the value and call Notify(), which hands the listener
 * this object plus SensorState.Undefined. setState is the exception: it fires only on a real
 * change, passes the new state and adjusts the global threading time. Reset() restores every field
 * to its disconnected defaults and rebuilds both AxisData objects, and the constructor ends by
 * calling it.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.Configuration.SystemSettings;
import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.Definitions;
import leica.disto.api.HardwareInterface.EDeviceType;
import leica.disto.api.HardwareInterface.ESystemError;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.IAxisData;
import leica.disto.api.HardwareInterface.ISensorData;
import leica.disto.api.HardwareInterface.ImageBrightness;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorBatteryState;
import leica.disto.api.HardwareInterface.SensorDataChangedHandler;
import leica.disto.api.HardwareInterface.SensorState;
import leica.disto.api.HardwareInterface.TiltSensorMode;
import leica.disto.api.HardwareInterface.VerticalAxisFace;

public class SensorData implements ISensorData
{
	/**
	 * Single listener slot; when null, Notify does nothing.
	 */
	public SensorDataChangedHandler SensorDataChanged;

	private ImageZoom _ImageZoom;
	public final ImageZoom getImageZoom()
	{
		return _ImageZoom;
	}

	public final void setImageZoom(ImageZoom value)
	{
		_ImageZoom = value;
		Notify();
	}

	private ImageBrightness _ImageBrightness;
	public final ImageBrightness getImageBrightness()
	{
		return _ImageBrightness;
	}

	public final void setImageBrightness(ImageBrightness value)
	{
		_ImageBrightness = value;
		Notify();
	}

	private ImageMode _ImageMode;
	public final ImageMode getImageMode()
	{
		return _ImageMode;
	}

	public final void setImageMode(ImageMode value)
	{
		_ImageMode = value;
		Notify();
	}

	private LaserMode _LaserMode;
	public final LaserMode getLaserMode()
	{
		return _LaserMode;
	}

	public final void setLaserMode(LaserMode value)
	{
		_LaserMode = value;
		Notify();
	}

	private LevelMode _LevelMode;
	public final LevelMode getLevelMode()
	{
		return _LevelMode;
	}

	public final void setLevelMode(LevelMode value)
	{
		_LevelMode = value;
		Notify();
	}

	private TiltSensorMode _LevelSensitivity;
	public final TiltSensorMode getLevelSensitivity()
	{
		return _LevelSensitivity;
	}

	public final void setLevelSensitivity(TiltSensorMode value)
	{
		_LevelSensitivity = value;
		Notify();
	}

	private InclinationPlaneState _InclinationPlaneState;
	public final InclinationPlaneState getInclinationPlaneState()
	{
		return _InclinationPlaneState;
	}

	public final void setInclinationPlaneState(InclinationPlaneState value)
	{
		_InclinationPlaneState = value;
		Notify();
	}

	/**
	 * Depends on the vertical axis angle, which Reset sets to NaN until axis data arrives.
	 */
	public final VerticalAxisFace getFace()
	{
		return Definitions.GetFace(AxisData(PositioningAxis.Vertical).getAngle());
	}

	private String _sensorIp;
	/**
	* read-access for IP address.
	*/
	public final String getSensorIp()
	{
		return _sensorIp;
	}
	/**
	* sets the IP address and notifies listeners.
	*/
	public final void setSensorIp(String value)
	{
		_sensorIp = value;
		Notify();
	}

	private SensorBatteryState _BatteryState;
	public final SensorBatteryState getBatteryState()
	{
		return _BatteryState;
	}
	public final void setBatteryState(SensorBatteryState value)
	{
		_BatteryState = value;
		Notify();
	}

	private EDeviceType _DeviceType;
	public final EDeviceType getDeviceType()
	{
		return _DeviceType;
	}
	public final void setDeviceType(EDeviceType value)
	{
		_DeviceType = value;
		Notify();
	}

	private AxisData _HAxisData;

	private AxisData _VAxisData;

	private int _SerialNumber;
	public final int getSerialNumber()
	{
		return _SerialNumber;
	}
	public final void setSerialNumber(int value)
	{
		_SerialNumber = value;
		Notify();
	}

	private int _EquipmentNumber;
	public final int getEquipmentNumber()
	{
		return _EquipmentNumber;
	}
	public final void setEquipmentNumber(int value)
	{
		_EquipmentNumber = value;
		Notify();
	}

	private double _OperatingHours;
	public final double getOperatingHours()
	{
		return _OperatingHours;
	}
	public final void setOperatingHours(double value)
	{
		_OperatingHours = value;
		Notify();
	}

	private int _SystemErrors;

	private int _SystemWarnings;

	private SensorState _State;
	public final SensorState getState()
	{
		return _State;
	}
	/**
	 * Repeating the current state is ignored, so listeners see one state-change event per real
	 * transition.
	 */
	public final void setState(SensorState value)
	{
		if (value != _State)
		{
			_State = value;
			Notify(_State);
			// Only Ready (250) and Disconnected (10) change SystemSettings' threading time; any
			// other state keeps the previous value.
			switch (value)
			{
				case Ready:
					SystemSettings.setThreadingTime(250);
					break;
				case Disconnected:
					SystemSettings.setThreadingTime(10);
					break;
			}
		}
	}

	private int _PinState;
	/**
	 * Any non-zero pin state counts as enabled.
	 */
	public final boolean getSecurityEnabled()
	{
		return _PinState != 0;
	}
	/**
	 * Unlike the other setters, this one does not call Notify, so listeners are not told about pin
	 * changes.
	 */
	public final void setPinState(int value)
	{
		if (value != _PinState)
		{
			_PinState = value;
		}
	}

	public final SensorDirection getSensorDirection()
	{
		// The last argument is 5 while levelling is Disabled and 1 in every other level mode, e.g.
		// after Reset it is 5.
		SensorDirection direction = new SensorDirection(_HAxisData.getAngle(), _VAxisData.getAngle(), _HAxisData.getNiAngle(), _VAxisData.getNiAngle(), _LevelMode == LevelMode.Disabled ? 5 : 1);
		return direction;
	}

	/**
	 * The values()[0] assignments below are all overwritten by the Reset() call at the end, which
	 * sets the real starting values.
	 */
	public SensorData()
	{
		{
			getImageZoom();
			_ImageZoom = ImageZoom.values()[0];
		}
		{
			getImageBrightness();
			_ImageBrightness = ImageBrightness.values()[0];
		}
		{
			getImageMode();
			_ImageMode = ImageMode.values()[0];
		}
		{
			getLaserMode();
			_LaserMode = LaserMode.values()[0];
		}
		{
			getLevelMode();
			_LevelMode = LevelMode.values()[0];
		}
		{
			_LevelSensitivity = TiltSensorMode.values()[0];
		}
		{
			getInclinationPlaneState();
			_InclinationPlaneState = InclinationPlaneState.values()[0];
		}
		{
			_DeviceType = EDeviceType.values()[0];
		}
		{
			_State = SensorState.values()[0];
		}
		Reset();
	}

	/**
	 * Returns null for any axis other than Horizontal and Vertical.
	 */
	public final IAxisData AxisData(PositioningAxis axis)
	{
		switch (axis)
		{
			case Horizontal:
				return _HAxisData;
			case Vertical:
				return _VAxisData;
		}
		return null;
	}

	/**
	 * Fields are written directly, so no listener event fires here until SetErrors and SetWarnings
	 * at the end, each of which notifies once.
	 */
	public final void Reset()
	{
		_State = SensorState.Disconnected;
		_PinState = 0;
		_ImageZoom = ImageZoom.Normal;
		_ImageBrightness = ImageBrightness.Normal;
		_ImageMode = ImageMode.LiveImageDisabled;
		_LaserMode = LaserMode.Off;
		_LevelMode = LevelMode.Disabled;
		_LevelSensitivity = TiltSensorMode.Rugged;
		_InclinationPlaneState = InclinationPlaneState.Undefined;
		_sensorIp = SystemSettings.getIpAddressWlan();
		// The battery starts at 0.0 with Integer.MIN_VALUE as its second value.
		_BatteryState = new SensorBatteryState(0.0, Integer.MIN_VALUE);
		_DeviceType = EDeviceType.UnknownDevice;
		_SerialNumber = -1;
		_EquipmentNumber = -1;
		_OperatingHours = Double.NaN;

		// New axis objects replace the old ones, so any reference taken earlier through AxisData
		// or AccessibleAxisData stays on the discarded object.
		_HAxisData = new AxisData(this, PositioningAxis.Horizontal, Double.NaN, PositioningDirection.Positive, -1);
		_VAxisData = new AxisData(this, PositioningAxis.Vertical, Double.NaN, PositioningDirection.Positive, -1);

		SetErrors(0);
		SetWarnings(0);
	}

	public final void SetErrors(int errors)
	{
		_SystemErrors = errors;
		Notify();
	}

	public final int GetErrors()
	{
		return _SystemErrors;
	}

	public final void Set(ESystemError error)
	{
		// ORs the error's bit into the set, so setting the same error twice leaves the set
		// unchanged.
		_SystemErrors |= (short)error.getValue();
		Notify();
	}

	public final void Clear(ESystemError error)
	{
		// Masks with the inverted bit, e.g. value 0x0004 gives mask 0xFFFB (sign-extended to int),
		// which removes that bit and keeps every other one.
		_SystemErrors = (_SystemErrors & (short)~(short)error.getValue());
		Notify();
	}

	public final boolean IsSet(ESystemError error)
	{
		// True only when at least one of the error's bits is present.
		return (_SystemErrors & (short)error.getValue()) > 0;
	}

	public final void Set(ESystemWarning warning)
	{
		_SystemWarnings |= (short)warning.getValue();
		Notify();
	}

	/**
	 * Replaces the whole warning set at once, then notifies.
	 */
	public final void SetWarnings(int warnings)
	{
		_SystemWarnings = warnings;
		// Visits bit positions 0 to 127, each time testing the bit truncated to a short.
		for (int i = 0; i < 8 * 16; i++)
		{
			short tmp = (short)(1 << i);
			if ((_SystemWarnings & tmp) > 0)
			{
				ESystemWarning.forValue(tmp);
			}
		}
		Notify();
	}

	public final int GetWarnings()
	{
		return _SystemWarnings;
	}

	public final void Clear(ESystemWarning warning)
	{
		// Same masking as Clear(ESystemError), applied to the warning bits.
		_SystemWarnings = (_SystemWarnings & (short)~(short)warning.getValue());
		Notify();
	}

	public final boolean IsSet(ESystemWarning warning)
	{
		return (_SystemWarnings & (short)warning.getValue()) > 0;
	}

	/**
	* internal read/write access for axis data providers.
	*/
	public final AxisData AccessibleAxisData(PositioningAxis axis)
	{
		return (AxisData) this.AxisData(axis);
	}

	public final void Notify(SensorState newState)
	{
		if (SensorDataChanged != null)
		{
			SensorDataChanged.SensorDataChanged(this, newState);
		}
	}

	public final void Notify()
	{
		Notify(SensorState.Undefined);
	}
}
