/*
 * Public front of a subsystem that turns calls into commands for its implementation object.
 * Startup, Shutdown and Execute read the command's client sync object before queuing it and return
 * it, so callers can wait on the outcome; all of them use the normal-priority queue. Only
 * ExitInstance, GetCurrentState and SetStepWiseMode check for a null implementation, and
 * ExitInstance clears it.
 */
package leica.disto.api.AsyncSubsystem;

public abstract class Subsystem {

	public void ExitInstance() {
		if (_Implementation != null) {
			_Implementation.ExitInstance();
		}
		_Implementation = null;
	}

	public void InitInstance() {
		_Implementation.InitInstance();
	}

	public String GetCurrentState() {
		if (_Implementation != null) {
			return _Implementation.GetCurrentState();
		}
		else {
			return "";
		}
	}

	public String GetSubsystemID() {
		return _SubsystemID;
	}

	public SyncObject Startup() {
		return Execute(new CommandStartup(_Implementation),
				EAsyncCallQueue.QueueNormal);
	}

	public SyncObject Shutdown() {
		return Execute(new CommandShutdown(_Implementation),
				EAsyncCallQueue.QueueNormal);
	}
	 
	public void NextStep() {
		_Implementation.NextStep();
	}

	public void SetStepWiseMode(boolean value) {
		if (_Implementation != null) {
			_Implementation.SetStepWiseMode(value);
		}
	}
	public SubsystemImplementation _Implementation;

	public final SyncObject Execute(Command commandContext) {
		return Execute(commandContext, EAsyncCallQueue.QueueNormal);
	}

	private SyncObject Execute(Command commandContext, EAsyncCallQueue queue) {
		SyncObject ClientSyncObj;
		// The caller receives the same object that the command's SignalCompletion or
		// AttachException later reaches through its array.
		ClientSyncObj = commandContext.GetClientSyncObj();

		_Implementation.AddCommand(commandContext, queue);

		return ClientSyncObj;
	}
	
	protected Subsystem(String subsystemID, String instanceInfo) {
		_SubsystemID = subsystemID;
		_InstanceInfo = instanceInfo;
	}

	private String _SubsystemID;
	private String _InstanceInfo;
}
