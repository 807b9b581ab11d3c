/*
 * Powers the sensor off by passing the context to the current sensor state's PowerOff; Execute
 * returns true whatever that call does.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;

/** 
 * パワーを切る.
 */
public class CommandPowerOff extends CCommandSensor
{
	
	
	/** 
	 * コンストラクタ.
	 * @param context コンテキスト
	*/
	public CommandPowerOff(StateMachineContext context)
	{
		super(context);
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CStateSensor st = (CStateSensor)state;
		st.PowerOff(_Context);
		return true;
	}

}
