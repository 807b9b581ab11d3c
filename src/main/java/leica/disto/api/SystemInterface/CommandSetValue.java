/*
 * Sets a device value chosen by a data identifier. The value's type T is fixed by the caller and
 * not checked against the identifier. Execute passes id and value unchanged to the sensor state's
 * SetValue and always returns true.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.HardwareInterface.EDataIdentifier;

/** 
 * IDで指定されたデータのある値をセットする.<br/>
 */
public class CommandSetValue<T> extends CCommandSensor
{
   
	/** 
	 * [IN] データID.
	*/
	      
  private EDataIdentifier _Id =  EDataIdentifier.values()[0];
  /** 
	 * [IN] 値.
  */
   private T _Value;
      
   /** 
	 * データIDを取得する.
	*/
      public final EDataIdentifier getID()
     {
        return _Id;
     } 

	/** 
	 * 値を取得する.
	*/
    public final T getValue()
     {
        return _Value;
     }    
	
   
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param id データID
	 * @param value 値
	*/
	public CommandSetValue(StateMachineContext context, EDataIdentifier id, T value)
	{
		super(context);
		_Id = id;
		_Value = value;
		
	}
	
	public boolean Execute(SubsystemState state)
	{
		CStateSensor st = (CStateSensor)state;
		// Whether T suits the chosen identifier is left to the state's SetValue.
		st.SetValue(_Context, getID(),getValue());
		return true;
	}

}
