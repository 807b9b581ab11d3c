/*
 * Sets the motor velocity on one axis, in ticks per second as the constructor documents. The axis
 * goes to the CCommandPosition base, and Execute forwards axis and velocity to the current sensor
 * state, always returning true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAxis;

/** 
 * モータの速度を設定する.
 */
public class CommandSetPositionVelocity extends CCommandPosition
{
	      
	    /** 
	     * [IN] 動作速度.
	    */
	      
	    private int _Velocity;
    
	/** 
	 * 動作速度を取得する.
	*/
    public final int getVelocity()
    {
    	return _Velocity;
    }

	/** 
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param horizontalAxis 水平位置軸
	 * @param velocity [tick/s]
	*/
	public CommandSetPositionVelocity(StateMachineContext context, PositioningAxis horizontalAxis, int velocity)
	{
		super(context,horizontalAxis);
		// No range check: zero or negative velocities reach the sensor state unchanged.
		_Velocity = velocity;
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CStateSensor st = (CStateSensor)state;
		st.SetPositionVelocity(_Context, getAxis(), getVelocity());
		return true;
	}

}
