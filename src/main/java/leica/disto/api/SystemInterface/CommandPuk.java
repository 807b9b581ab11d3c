package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.EPukAction;

/** 
 * PUKを送る.
 */
public class CommandPuk extends CCommandSensor
{
	
		
		/** 
		 * [IN] PUKのアクション.
		*/
		private EPukAction _Action = EPukAction.values()[0];
	    
	          
		/** 
		 * [IN] PUK.
		 */
	    
	   private int _Puk;
	
	/** 
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param action PUKのアクション
	 * @param puk PUK
	*/
	public CommandPuk(StateMachineContext context,EPukAction action, int puk)
	{
		super(context);
		_Action = action;
		_Puk = puk;
		
	}
	
	/**
	 * Hands the stored action and PUK to the current sensor state and always returns true,
	 * whatever the state does with them.
	 */
	public boolean Execute(SubsystemState state)
	{
		CStateSensor st = (CStateSensor)state;
		st.Puk(_Context, _Action, _Puk);
		return true;
	}

}
