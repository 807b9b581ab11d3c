/*
 * Sets the camera image mode: the constructor keeps the requested mode, and Execute hands it with
 * the context to the current sensor state, returning true regardless of the outcome.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.ImageMode;

/** 
 * イメージモード設定<br/>
 */
public class CommandSetImageMode extends CCommandSensor
{
        
        /**
         * Starts as the enum's first constant and is replaced by the constructor's argument.
         */
        private ImageMode _ImageMode = ImageMode.values()[0];
  
  	/** 
  	 * [IN] イメージモード.
  	 */
  	        
      public final ImageMode getImageMode()
      {
      	return _ImageMode;
      }

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param mode イメージモード
	*/
	public CommandSetImageMode(StateMachineContext context, ImageMode mode)
	{
		super(context);
		_ImageMode = getImageMode();
		_ImageMode = mode;
		
	}
	
	public boolean Execute(SubsystemState state )
	{
		CStateSensor st = (CStateSensor)state;
		st.SetImageMode(_Context, _ImageMode);
		return true;
	}

}
