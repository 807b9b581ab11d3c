/*
 * Runs a state machine one command at a time. Run lets the current state execute the command, and
 * the state asks for transitions through ChangeState, which only records the next state and
 * parameters but starts any given actions at once. Run then works through those requests: it exits
 * the old state, calls OnStateChange, and enters and runs the new one, so a change requested
 * inside Do is handled in the same loop. Create registers actions by ID, and Cleanup fails all of
 * them and the retained client sync object with one cleanup reason.
 */
package leica.disto.api.AsyncSubsystem;

import java.util.Hashtable;
import java.util.Map;

import tangible.RefObject;

public abstract class StateMachineEngine {

	public final void setStepWiseEnabled(boolean value)
	{
		_StepwiseEnabled = value;
	}

	public final State getHistoryState()
	{
		return _HistoryState;
	}

	public final void setHistoryState(State value)
	{
		_HistoryState = value;
	}

	public final State getInitialState()
	{
		return _InitialState;
	}

	public final Command getCurrentCommandContext()
	{
		return _CommandContext;
	}

	public final void setClientSyncObj(SyncObject value)
	{
		synchronized (this)
		{
			_ClientSyncObj = value;
		}
	}

	/**
	 * Sets the initial and current state that Run and ChangeState read. Actions sharing an ID
	 * overwrite one another, so the last one in the list wins.
	 */
	public void Create() {
		_InitialState = BuildStateMachine();
		_CurrentState = _InitialState;
		Action[] ActionList = CreateActions();
		if (ActionList != null)
		{
			for (int Slot = 0; Slot < ActionList.length; Slot++)
			{
				Action CurrentAction = ActionList[Slot];
				int ID = CurrentAction.GetID();
				_Actions.put(ID, CurrentAction);
			}
		}
	}

	/**
	 * The command sees the state that is current on entry. Completion is signalled only after
	 * every queued transition has finished and only if Execute returned true, so CommandTimer
	 * never signals. If a state or action throws, nothing is signalled.
	 */
	public void Run(Command CommandContext) {
		boolean CommandExecuted = false;
		try
		{
			_CommandContext = CommandContext;

			if (CommandContext != null)
			{
				State CurrentState = _CurrentState;

				CommandExecuted = CommandContext.Execute(CurrentState);
				CommandContext.SignalExecution();
			}
			while (_NextState != null)
			{
				// In stepwise mode each transition blocks until NextStep signals the step object,
				// which is then reset so the next transition waits again.
				if (_StepwiseEnabled)
				{
					_Context.WaitOnActionDone(_StepSyncObj);
					_StepSyncObj.ResetCompletion();
				}

				_CurrentState.Exit(_Context);

				// Parameters are taken and cleared before Enter and Do, so a ChangeState call made
				// inside those hooks sets fresh values for the next pass instead of having them
				// wiped.
				Object[] Parameters = _Parameters;
				_CurrentState = _NextState;
				_NextState = null;
				_Parameters = null;

				OnStateChange(_CurrentState, Parameters);

				_CurrentState.Enter(_Context);
				_CurrentState.Do(_Context, Parameters);
			}

			if (CommandExecuted)
			{
				CommandContext.SignalCompletion();
			}
		}
		finally
		{
			// Cleared even when an exception is thrown, so GetCurrentCommandContext returns null
			// outside Run.
			_CommandContext = null;
		}
	}

	public void ChangeState(State State, Action[] Actions, Object[] Parameters) {
		// History comes from the state being left. Actions execute immediately in array order,
		// while the switch itself waits for Run's loop, so two calls before Run keep only the
		// second target, parameters and history.
		setHistoryState(_CurrentState.SaveHistory(_Context));

		_NextState = State;
		_Parameters = Parameters;

		if (Actions != null)
		{
			for(int Slot = 0 ; Slot < Actions.length; Slot++)
				Actions[Slot].Execute();
		}
	}

	public final void ChangeState(State State, Action[] Actions) {
		ChangeState(State, Actions, null);
	}

	public final void ChangeState(
			State State, Action Action,  Object[] Parameters) {
		ChangeState(State, new Action[] { Action }, Parameters);
	}

	public final void ChangeState(State State,  Object[] Parameters) {
		ChangeState(State, (Action[]) null , Parameters);
	}

	public void Cleanup() {
		Cleanup(new ExceptionCleanupStop());
	}

	public void Cleanup(ExceptionCleanup Reason) {
		Action value;
		// Cancels every registered action with the same reason, then fails the retained client
		// object and drops it; the holder lets AttachException null the field.
		for (Map.Entry<Integer, Action> item : _Actions.entrySet()) {
			value = item.getValue();

			value.Cancel(Reason);
		}

		RefObject<SyncObject> _tempref_ClientSyncObj = new RefObject<SyncObject>(
				_ClientSyncObj);
		AttachException(_tempref_ClientSyncObj, Reason);
		_ClientSyncObj = _tempref_ClientSyncObj.argValue;
	}

	protected final void AttachException(
			RefObject<SyncObject> SyncObj, ExceptionCleanup Reason) {
		// Nulls the caller's reference after attaching, so the same object is not failed twice.
		if (SyncObj.argValue != null)
		{
			SyncObj.argValue.AttachException(Reason);
			SyncObj.argValue = null;
		}
	}

	protected final void AddClientSyncObjToSignal(RefObject<SyncObjArray> list) {
		// Adds nothing when no client object is retained.
		if (_ClientSyncObj != null)
			list.argValue.add(_ClientSyncObj);
	}

	public String GetCurrentState() {
		// Stays empty while no state is set; in stepwise mode the marker "[step wise]" is appended
		// after the state's name.
		String StateName = "";

		if (_CurrentState != null)
		{
			StateName = _CurrentState.toString();

			if (_StepwiseEnabled)
			{
				StateName += "[step wise]";
			}
		}

		return StateName;
	}

	public Action GetAction(int actionID) {
		return _Actions.get(actionID);
	}

	/**
	 * Releases one stepwise wait inside Run.
	 */
	public void NextStep() {
		_StepSyncObj.SignalCompletion();
	}

	public abstract void DeleteStateMachine();
	private State _CurrentState;
	private State _NextState;
	private State _HistoryState;
	private Object[] _Parameters;
	private SyncObject _ClientSyncObj;
	protected SyncObject _StepSyncObj;
	protected StateMachineContext _Context;
	protected abstract State BuildStateMachine();
	protected abstract Action[] CreateActions();

	protected void OnStateChange(State NextState, Object[] Parameters) {
	}
	private State _InitialState;
	private Command _CommandContext;
	private Hashtable<Integer, Action> _Actions;
	private boolean _StepwiseEnabled;

	protected StateMachineEngine(StateMachineContext Context) {
		// The action table has to exist before Create fills it.
		_Actions = new Hashtable<Integer, Action>();
		_Context = Context;
		_StepSyncObj = new SyncObject();
	}

	private static boolean _TraceEnabled;

	public final void ClearClientSyncObj(SyncObjArray WantedSyncObjects)
	{
		// Drops the retained client object only when the given array contains it, so a later
		// Cleanup no longer fails that object.
		if (WantedSyncObjects.contains(_ClientSyncObj))
		{
			_ClientSyncObj = null;
		}
	}


}
