/*
 * Stops the motor on the given axis at once. Execute first registers this command with the sensor
 * context as the stop sync object for its axis, then asks the current sensor state to stop, and
 * returns that state's result.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.PositioningAxis;

/** 
 * モータの動作を停止する.<br/>
 * 直ちに停止する.
 */
public class CommandPositionStop extends CCommandPosition
{
	
	/** 
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param direction 水平位置軸
	*/
	public CommandPositionStop(StateMachineContext context, PositioningAxis direction)
	{
		super(context,direction);
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CSensorImplementation sensor = (CSensorImplementation)_Context;
		CStateSensor st = (CStateSensor)state;
		sensor.RetainStopSyncObj(getAxis(), this);
		return st.PositionStop(_Context, getAxis());
	}

}
