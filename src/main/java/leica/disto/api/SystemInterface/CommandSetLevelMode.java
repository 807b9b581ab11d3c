/*
 * Sets the level mode. Depending on the mode, Execute first registers this command with the sensor
 * context, then returns whatever the sensor state's SetLevelMode returns, so a false result
 * reaches the caller.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.LevelMode;

/** 
 * 水準器モード設定<br/>
 */
public class CommandSetLevelMode extends CCommandSensor
{
        
        private LevelMode _LevelMode = LevelMode.values()[0];

		/** 
		 * [IN] 水準器モード.
		*/
		        
      public final LevelMode getLevelMode()
      {
      	return _LevelMode;
      }

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param mode 水準器モード
	*/
	public CommandSetLevelMode(StateMachineContext context, LevelMode mode)
	{
		super(context);
		_LevelMode = getLevelMode();
		_LevelMode = mode;
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CSensorImplementation sensor = (CSensorImplementation)_Context;
		CStateSensor st = (CStateSensor)state;
		// Calibrate registers this command as the calibration sync object, and Enabled, Disabled
		// and Immediate register it as the level-changed sync object. Any other mode registers
		// nothing before the request is sent.
		if (_LevelMode == LevelMode.Calibrate)
		{
			sensor.RetainCalibrationSyncObj(this);
		}
		else if (_LevelMode == LevelMode.Enabled || _LevelMode == LevelMode.Disabled || _LevelMode == LevelMode.Immediate)
		{
			sensor.RetainLevelChangedSyncObj(this);
		}
		return st.SetLevelMode(_Context, _LevelMode);
	}

}
