/*
 * Facade that states and actions use to reach the engine. Every ChangeState overload forwards to
 * the engine, while waiting on action completion is left to subclasses. The engine field is
 * protected and is never assigned here, so it has to be set before any forwarding call.
 */
package leica.disto.api.AsyncSubsystem;

import tangible.RefObject;

public abstract class StateMachineContext {

	public final void ChangeState(
			State State, Action[] Actions, Object[] Parameters) {
		_StateMachineEngine.ChangeState(State, Actions, Parameters);
	}

	public final void ChangeState(State State, Action[] Actions) {
		_StateMachineEngine.ChangeState(State, Actions);
	}

	public final void ChangeState(State State, Object[] Parameters) {
		_StateMachineEngine.ChangeState(State, Parameters);
	}

	public final void ChangeState(State State) {
		// The cast selects the Parameters overload, so no actions run and the next state receives
		// null parameters.
		ChangeState(State, (Object[]) null);
	}

	public final void ChangeState(
			State State, Action Action, Object[] Parameters) {
		_StateMachineEngine.ChangeState(State, Action, Parameters);
	}

	public final void ChangeState(State State, Action Action) {
		_StateMachineEngine.ChangeState(State, Action, null);
	}

	public void RestoreHistory() {
		// The history is read before the forwarding call saves new history. If SaveHistory had
		// returned null, the next state is null and Run makes no transition.
		ChangeState(_StateMachineEngine.getHistoryState());
	}

	public Action GetAction(int ID) {
		return _StateMachineEngine.GetAction(ID);
	}

	public EInterruptReason WaitOnActionDone(SyncObjArray SyncObjArray) {
            // Uses the default mask and a zero timeout; the wake-up reason written into the holder
            // is thrown away.
            RefObject<Integer> i = new RefObject<Integer>(0);
            EInterruptReason Ret = WaitOnActionDone(SyncObjArray, InterruptReasonMask.WakeMaskDefault, 0, i);
			return Ret;
	}

	public abstract String GetContextID();

	public abstract EInterruptReason WaitOnActionDone(SyncObjArray SyncObjArray,
			int WakeupMask, int Timeout, RefObject<Integer> WakeupReason);

	public abstract EInterruptReason WaitOnActionDone(
			SyncObject SyncObject, int WakeMask, int Timeout);

	public EInterruptReason WaitOnActionDone(SyncObject SyncObject) {
		// Same defaults as the array overload: the default mask and a zero timeout.
		return WaitOnActionDone(SyncObject, InterruptReasonMask.WakeMaskDefault, 0);
	}

	public final StateMachineEngine GetStateMachineEngine() {
		return _StateMachineEngine;
	}

	public final Command GetCurrentCommandContext() {
		return _StateMachineEngine.getCurrentCommandContext();
	}

	/**
	 * Hands the command's client sync object to the engine, so that Cleanup can later fail it and
	 * AddClientSyncObjToSignal can include it.
	 */
	public final void RetainClientSyncObj(Command CommandContext) {
		_StateMachineEngine.setClientSyncObj(
				CommandContext.GetClientSyncObj());
	}
	protected StateMachineEngine _StateMachineEngine;

	protected StateMachineContext() {
	}

}
