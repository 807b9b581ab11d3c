package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.ExceptionCleanupStop;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.CommandInterface.ExceptionCommandInterface;
import leica.disto.api.HardwareInterface.EDataIdentifier;

// Description: Action that sets a data value through the command interpreter
public class CActionSetValue<T> extends Action
{
	/*** 
	 * <typeparam name="T">Type of value: int | double | string"</typeparam>
	 ***/
	public static final int ActionIntegerID = EActionIdentifiers.SetIntegerValue.getValue();
	/**
	 * One class serves all three value kinds; the caller chooses the identifier that matches T
	 * when constructing.
	 */
	public static final int ActionDoubleID = EActionIdentifiers.SetDoubleValue.getValue();
	public static final int ActionStringID = EActionIdentifiers.SetStringValue.getValue();

	private EDataIdentifier _DataId;
	public final EDataIdentifier getDataID() { return _DataId; }
	public final void setDataID(EDataIdentifier value) { _DataId = value; }

	private T _Value;
	public final T getValue() { return _Value; }
	public final void setValue(T value) { _Value = value; }
	

	// Constructor
	public CActionSetValue(int actionId, StateMachineContext context)
	{
		super(actionId, context);
		// The enum's first constant is the default data identifier until setDataID is called.
		_DataId = EDataIdentifier.values()[0];
	}
	
	// Description: Executes the action through the command interpreter
	// Input: void
	// Output: sync object of the issued command
	protected SyncObject ExecuteAction()
	{
		CSensorImplementation implementation = (CSensorImplementation)_Context;
		try
		{
			// The generic value is passed as is; a T other than the supported types is left to the
			// command interpreter.
			SyncObject syncObj = implementation.getCommandInterpreter().SetValue(getDataID(),getValue());
			return syncObj;
		}
		catch (ExceptionCommandInterface eci)
		{
			// Interpreter failures are rethrown as ExceptionCleanupStop so the state machine runs
			// its cleanup path instead of seeing a raw interface exception.
			throw new ExceptionCleanupStop(eci);
		}
	}
}
