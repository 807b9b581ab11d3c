package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Command;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.CommandInterface.Response;

public abstract class CCommandSensor extends Command
{
	private Object _Result;
	protected final Object getResult() { return _Result; }

	private SyncObjectTyped<Response> _ResultSyncObject;
	
	// Constructor
	protected CCommandSensor(StateMachineContext context)
	{	
		super (context);
	}

	@Override
	//Description: Signals the completion of a command
	//Input: None
	//Output: None
	public void SignalCompletion()
	{
		CSensorStateMachineEngine sme = (CSensorStateMachineEngine)_Context.GetStateMachineEngine();
		// Engine-held sync objects are cleared before signalling so each is registered only once.
		sme.ClearLevelChangedSyncObj(_SyncObjArray);
		sme.ClearCalibrationSyncObj(_SyncObjArray);
		sme.ClearStopSyncObjs(_SyncObjArray);
		sme.ClearClientSyncObj(_SyncObjArray);
		for (SyncObject syncObj : _SyncObjArray)
		{
			// A stored result goes to every waiter; otherwise they are completed without a value.
			if (_Result != null)
			{
				syncObj.SignalCompletion(_Result);
			}
			else
			{
				syncObj.SignalCompletion();
			}
		}
		// The result is reset so a later completion does not reuse an old response.
		_Result = null;
	}

	
	//Description: stores the response as result, keeping the error code of a previous erroneous result
	//Input: response of the command
	//Output: None
	public void AssembleResult(Response response)
	{
		if (_Result != null)
		{
			// dispatch of error codes
			Response previousResult = (_Result instanceof Response ? (Response)_Result : (Response)null);
			// A success that follows an error keeps the earlier error code, so an error in a
			// sequence is not lost.
			if (previousResult != null && previousResult.getIsError() && !response.getIsError())
			{
				response.setErrorCode(previousResult.getErrorCode());
			}
		}
		_Result = response;
	}

	// Description: create command based synchronous object that would be used by the interface
	// Input: none
	// Output: none
	@Override
	protected void CreateCommandSyncObjects()
	{
		_ResultSyncObject = new SyncObjectTyped<Response>();
		// The result sync object joins the array so SignalCompletion also completes it.
		_SyncObjArray.add(_ResultSyncObject);
	}

	// Description: get the sync object of the interface for execution
	// Input: none
	// Output: inteface synchronous object
	public final SyncObjectTyped<Response> GetResultSyncObject() { return _ResultSyncObject; }
}
