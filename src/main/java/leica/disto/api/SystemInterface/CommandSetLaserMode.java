/*
 * Sets the laser mode: the constructor keeps the requested mode, and Execute hands it with the
 * context to the current sensor state, returning true regardless of the outcome.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.LaserMode;

/** 
 * レーザモード設定<br/>
 */
public class CommandSetLaserMode extends CCommandSensor
{
        
        /**
         * Starts as the enum's first constant and is replaced by the constructor's argument.
         */
        private LaserMode _LaserMode = LaserMode.values()[0];
  
  		/** 
  		 * [IN] レーザモード.
  		*/
  		       
     public final LaserMode getLaserMode()
      {
      	return _LaserMode;
      }

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param mode レーザモード
	*/
	public CommandSetLaserMode(StateMachineContext context, LaserMode mode)
	{
		super(context);
		_LaserMode = getLaserMode();
		_LaserMode = mode;
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CStateSensor st = (CStateSensor)state;
		st.SetLaserMode(_Context, _LaserMode);
		return true;
	}

}
