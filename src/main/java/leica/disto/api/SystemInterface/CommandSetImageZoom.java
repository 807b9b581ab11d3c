/*
 * Sets the camera image zoom: the constructor keeps the requested zoom, and Execute hands it with
 * the context to the current sensor state, returning true regardless of the outcome.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.ImageZoom;

/** 
 * イメージズーム設定<br/>
 */
public class CommandSetImageZoom extends CCommandSensor
{
        
        /**
         * Starts as the enum's first constant and is replaced by the constructor's argument.
         */
        private ImageZoom _ImageZoom = ImageZoom.values()[0];
 
  	/** 
  	 * [IN] イメージズーム.
  	 */
  	        
      public final ImageZoom getImageZoom()
      {
      	return _ImageZoom;
      }

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param zoom イメージズーム
	*/
	public CommandSetImageZoom(StateMachineContext context, ImageZoom zoom)
	{
		super(context);
		_ImageZoom = getImageZoom();
		_ImageZoom = zoom;
		
	}
	
	public boolean Execute(SubsystemState state )
	{
		CStateSensor st = (CStateSensor)state;
		st.SetImageZoom(_Context, _ImageZoom);
		return true;
	}

}
