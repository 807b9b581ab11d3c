/*
 * Sets the motor's direction of travel on one axis. The axis goes to the CCommandPosition base and
 * the direction is kept here. Execute passes both, with the context, to the current sensor state
 * and always returns true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;

/** 
 * モータの動作方向を設定する.
 */
public class CommandSetPositionDirection extends CCommandPosition
{
	      
	    /** 
	     * [IN] 動作方向.
	    */
	      
	    private PositioningDirection _Direction = PositioningDirection.values()[0];
  
	/** 
	 * 動作方向を取得する.
	*/
    public final PositioningDirection getDirection()
    {
    	return _Direction;
    }
    
	/** 
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param horizontalAxis 水平位置軸
	 * @param direction 動作方向
	*/
	public CommandSetPositionDirection(StateMachineContext context, PositioningAxis horizontalAxis, PositioningDirection direction)
	{
		super(context,horizontalAxis);
		// Stored as given; the constructor does not reject a null direction.
		_Direction = direction;
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CStateSensor st = (CStateSensor)state;
		st.SetPositionDirection(_Context, getAxis(), getDirection());
		return true;
	}

}
