/*
 * Sets the camera image brightness: the constructor keeps the requested level, and Execute hands
 * it with the context to the current sensor state, returning true regardless of the outcome.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.ImageBrightness;

/** 
 * イメージの輝度設定<br/>
 */
public class CommandSetImageBrightness extends CCommandSensor
{

	/**
	 * Starts as the enum's first constant and is replaced by the constructor's argument.
	 */
	private ImageBrightness _ImageBrightness = ImageBrightness.values()[0];
  
	/** 
	 *  [IN] 輝度.
	*/
	      
      public final ImageBrightness getImageBrightness()
      {
      	return _ImageBrightness;
      }

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param brightness 輝度
	*/
	public CommandSetImageBrightness(StateMachineContext context, ImageBrightness brightness)
	{
		super(context);
		 _ImageBrightness = getImageBrightness();
		_ImageBrightness = brightness;
		
	}
	
	public boolean Execute(SubsystemState state )
	{
		CStateSensor st = (CStateSensor)state;
		st.SetImageBrightness(_Context, _ImageBrightness);
		return true;
	}

}
