/*
 * Ties one unit of work to two sync objects: the server one that the subclass hook returns when
 * Execute runs, and the client one a caller waits on, set through SetClientSyncObj. Done drops the
 * server object and signals the client one, passing ReturnInfo only when it is not null; Cancel
 * attaches the cleanup reason to both. Each path nulls what it touched, so a repeated Done or
 * Cancel does nothing.
 */
package leica.disto.api.AsyncSubsystem;

public abstract class Action {

	public void Execute() {
		_ServerSyncObj = ExecuteAction();
	}

	public void Cancel() {
		Cancel(new ExceptionCleanupStop());
	}

	public void Cancel(ExceptionCleanup Reason) {
		if (_ClientSyncObj != null) {
			_ClientSyncObj.AttachException(Reason);
			_ClientSyncObj = null;
		}

		if (_ServerSyncObj != null) {
			_ServerSyncObj.AttachException(Reason);
			_ServerSyncObj = null;
		}
	}

	public final void Done() {
		Done(null);
	}

	public void Done(Object ReturnInfo) {
		_ServerSyncObj = null;

		if (_ClientSyncObj != null) {
			// Signal return value to anyone who waiting on this command:
			if (ReturnInfo != null) {
				_ClientSyncObj.SignalCompletion(ReturnInfo);
			} else {
				_ClientSyncObj.SignalCompletion();
			}

			_ClientSyncObj = null;
		}
	}

	/**
	 * The earlier client object is replaced without being signalled or failed, so its waiter hears
	 * nothing from this action.
	 */
	public void SetClientSyncObj(SyncObject ClientSyncObj) {
		if(_ClientSyncObj != null) {
			_ClientSyncObj = null;
		}

		_ClientSyncObj = ClientSyncObj;
	}

	public int GetID() {
		return _ActionID;
	}

	public SyncObject GetClientSyncObj() {
		return _ClientSyncObj;
	}

	public SyncObject GetServerSyncObj() {
		return _ServerSyncObj;
	}

	// Hook function: performs the action and returns its server-side sync object.
	protected abstract SyncObject ExecuteAction();

	protected Action(int ID, StateMachineContext Context) {
		_ActionID = ID;
		_Context = Context;
	}

	protected SyncObject _ClientSyncObj;
	protected SyncObject _ServerSyncObj;
	protected int _ActionID;
	protected StateMachineContext _Context;
	protected StateMachineEngine _StateMachineEngine;
}
