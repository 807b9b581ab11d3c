/*
 * Base class for subsystem states in which every event handler, including the two cleanup
 * handlers, throws ExceptionInvalidState, so a concrete state accepts an event only by overriding
 * that method. DeviceConnectionLost is the one handler with working default behaviour: it returns
 * the context to the engine's initial state. SubsystemImplementation.DispatchCommand rethrows
 * ExceptionInvalidState without any cleanup, so an event rejected here leaves the current state
 * unchanged.
 */
package leica.disto.api.AsyncSubsystem;

public abstract class SubsystemState extends State {

    ////----------------------------------------------------------------------------
    /// <summary>
    /// Base state: every event is rejected with ExceptionInvalidState
    /// unless a child class overrides it.
    /// </summary>
    protected  SubsystemState()
    {
    }

    ////----------------------------------------------------------------------------
    public void Startup(StateMachineContext context)
    {
      // Throwing means Startup is not valid in the current state; a state that can start must
      // override this.
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Shutdown(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Initialize(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void UnInitialize(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Start(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public boolean Stop(StateMachineContext context)
    {
      // The boolean result exists for overriding states; the base version never returns one and
      // throws like the other handlers.
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Suspend(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Resume(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Cancel(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    public void Abort(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }
  
    ////----------------------------------------------------------------------------
    public void ProcessTimer(StateMachineContext context)
    {
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    ///
    /// <summary>
    /// Runs Cleanup Stop on this state.
    /// </summary>
    public void CleanupStop(StateMachineContext pContext, RuntimeException e)
    {
      // The exception that caused the cleanup is passed in, but the base version ignores it and
      // rejects the call.
      throw new ExceptionInvalidState();
    }

    ////----------------------------------------------------------------------------
    ///
    /// <summary>
    /// Runs Cleanup Initialize on this state.
    /// </summary>
    public void CleanupInitialize(StateMachineContext pContext, RuntimeException e)
    {
      // As with CleanupStop, a state must override this to take part in cleanup-initialize
      // handling.
      throw new ExceptionInvalidState();
    }

  ////----------------------------------------------------------------------------
  public void DeviceConnectionLost(StateMachineContext context)
  {
    // Unlike the other handlers, this does not reject the event; it switches straight to the state
    // the engine reports as initial, with no cleanup step first.
    context.ChangeState(context.GetStateMachineEngine().getInitialState());
  }
}
