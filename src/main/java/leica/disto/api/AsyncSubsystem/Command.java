/*
 * Base for queued work run against the current subsystem state. Each command owns a SyncObjArray
 * that holds one client sync object from construction, and SignalCompletion or AttachException
 * reach every object in that array.
 */
package leica.disto.api.AsyncSubsystem;

public abstract class Command {

	public abstract boolean Execute(SubsystemState State);

	public void SignalExecution() {
	}

	public void SignalCompletion() {
		_SyncObjArray.SignalCompletion();
	}

	public void AttachException(ExceptionCore Reason) {
		_SyncObjArray.AttachException(Reason);
	}

	public SyncObject GetClientSyncObj() {
		// The last element is the client object, so an override of CreateCommandSyncObjects that
		// adds several objects changes which one callers receive.
		return _SyncObjArray.get(_SyncObjArray.size() - 1);
	}

	public SyncObjArray GetSyncObjArray() {
		return _SyncObjArray;
	}

	protected void CreateCommandSyncObjects() {
		_SyncObjArray.add(new SyncObject());
	}

	private Command(StateMachineContext Context,
			SyncObjArray SyncObjectArray) {
		_Context = Context;
		_SyncObjArray = SyncObjectArray;
	}

	protected Command(StateMachineContext Context) {
		this(Context,  new SyncObjArray());
		CreateCommandSyncObjects();
	}
	protected StateMachineContext _Context;

	public final boolean Execute(State State) {
		return Execute((SubsystemState) State);
	}

	protected SyncObjArray _SyncObjArray;
}
