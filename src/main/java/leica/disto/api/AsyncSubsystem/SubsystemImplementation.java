package leica.disto.api.AsyncSubsystem;

import tangible.RefObject;

/**
 * Binds a subsystem to a state machine engine and a worker thread; commands reach the engine only
 * through DispatchCommand, and failures there are turned into cleanup commands before being
 * re-thrown.
 */
public class SubsystemImplementation extends StateMachineContext {
    private ThreadWorkImplementation _Thread;
    protected Subsystem _Subsystem;

    public final int getTimerInterval(){
        return _Thread.getTimerInterval();
    }

    public SubsystemImplementation(Subsystem subsystem)
    {
        _Subsystem = subsystem;
    }

    public void InitInstance()
    {
        // The worker thread is named after the subsystem ID, and it must exist before the engine
        // is created and before any call that uses _Thread.
        _Thread = new ThreadWorkImplementation(this, _Subsystem.GetSubsystemID());
        _StateMachineEngine.Create();
        // The thread is started last, so it never sees a state machine that has not been created.
        _Thread.Start();
    }

    public void ExitInstance()
    {
        // The state machine is deleted before the thread is joined; after this, any call that uses
        // _Thread fails because the field is null.
        _StateMachineEngine.DeleteStateMachine();
        _Thread.Terminate();
        _Thread = null;
    }
    
    public void DispatchCommand(Command cmd)
    {
        try
        {
            // Each catch below reports the failure to the caller by throwing; only
            // ExceptionInvalidState leaves the state machine unchanged.
            _StateMachineEngine.Run(cmd);
        }
        // ***** stop the state machine and propagate the exception *****
        catch (ExceptionCleanupStop e)
        {
            // have to call CleanupStop in every state first
            _StateMachineEngine.Cleanup(e);
            // process the stop command
            CommandCleanupStop stopCmd = new CommandCleanupStop(this, e);
            // This recursive dispatch runs the stop command through the same handlers, so a
            // failure inside cleanup is handled like any other failure.
            DispatchCommand(stopCmd);

            // The caller is blocked until the stop command is processed, and only then is the
            // original exception re-thrown.
            stopCmd.GetClientSyncObj().Synchronize();

            // re-throw the exception:
            throw e;
        }
        // ***** initialize the state machine and propagate the exception *****
        catch (ExceptionCleanupInitialize e){
            // Passing the exception lets each state's cleanup see the cause; the later branches
            // call Cleanup without one.
            _StateMachineEngine.Cleanup(e);
            // process the initialize command
            CommandCleanupInitialize initCmd = new CommandCleanupInitialize(this, e);
            DispatchCommand(initCmd);
            // wait for command processing complete
            initCmd.GetClientSyncObj().Synchronize();

            // re-throw the exception
            throw e;
        }
        catch (ExceptionInvalidState e)
        {
            // Reraise the exception but leave the subsystem as is. This is
            // just an invalid command call.
            throw e;
        }
            // ***** Handle unexpected error *****
            // If the subsystem handles the error, it is re-thrown unchanged;
            // otherwise the state machine is cleaned up and re-initialized.
         catch(ExceptionError e)
        {
            // A true return from HandleErrorException keeps the current state and re-throws the
            // error unchanged.
            if (!HandleErrorException(e))
            {
                // Clean up the state machine.
                _StateMachineEngine.Cleanup();
                // Process the initialize command.
                CommandCleanupInitialize initCmd = new CommandCleanupInitialize(this, e);
                DispatchCommand(initCmd);
                // Wait for command processing complete.
                initCmd.GetClientSyncObj().Synchronize();

                // Propagate as cleanup-initialize exception.
                throw new ExceptionCleanupInitialize();
            }
            // This line is reached only when the subsystem handled the error itself.
            throw e;
        }
        // ***** Handle Java exceptions *****
        catch(RuntimeException e)
        {
            // Clean up the state machine.
            _StateMachineEngine.Cleanup();
            // Process the initialize command.
            CommandCleanupInitialize initCmd = new CommandCleanupInitialize(this, e);
            // Any other unchecked exception also re-initializes the machine, and the caller sees
            // only a new ExceptionCleanupInitialize.
            DispatchCommand(initCmd);
            // Wait for command processing complete.
            initCmd.GetClientSyncObj().Synchronize();

            // Propagate as cleanup-initialize exception.
            throw new ExceptionCleanupInitialize();
        }
    }
    
    public void AddCommand(Command c, EAsyncCallQueue queue)
    {
        // The false flag is passed unchanged to the thread's queue.
        _Thread.AddCommand(c, queue,false);
    }

    public String GetCurrentState(){
         return _StateMachineEngine.GetCurrentState();
    }

    // StateMachineContext

    @Override
    public String GetContextID()
    {
        return _Subsystem.GetSubsystemID();
    }

    @Override
    public EInterruptReason WaitOnActionDone(SyncObjArray actionDoneEvents)
    {
        int returnCode =0;
        // With no timeout given, this waits 67 with no flags; the returned index is discarded.
        return WaitOnActionDone(actionDoneEvents, 
            67, 0, new RefObject<Integer>(returnCode));
    }

    @Override
    public EInterruptReason WaitOnActionDone(SyncObjArray actionDoneEvents,
                                int invokeTimeout, int flags, 
                                RefObject<Integer> index)
    {
        // Derived classes clear their own wait reasons here before each wait, so a reason from an
        // earlier wait is not reported again.
        ResetWaitReasonFlags();
        return _Thread.WaitOnActionDone(actionDoneEvents, invokeTimeout, flags, index);
    }

    @Override
    public EInterruptReason WaitOnActionDone(SyncObject actionDoneEvent)
    {
        return WaitOnActionDone(actionDoneEvent, 67,0);
    }

    @Override
    public EInterruptReason WaitOnActionDone(SyncObject actionDoneEvent,int maxWait,int flags )
    {
        SyncObjArray actionDoneEvents = new SyncObjArray();
        actionDoneEvents.add(actionDoneEvent);
        int index =0;
        return WaitOnActionDone(actionDoneEvents, maxWait, flags, new RefObject<Integer>(index));
    }

    public Subsystem GetInterface(){
        return _Subsystem;
    }

    public void SuspendCommandQueue(EAsyncCallQueue queue){
        _Thread.SuspendCommandQueue(queue);
    }
    public void ResumeCommandQueue(EAsyncCallQueue queue){
        _Thread.ResumeCommandQueue (queue);
    }
    public void FlushCommandQueue(EAsyncCallQueue queue){
         _Thread.FlushCommandQueue(queue);
    }
 
    // step-wise execution of the state machine
    public void SetStepWiseMode(boolean flag)
    {
      _StateMachineEngine.setStepWiseEnabled(flag);
    }
 
    public void NextStep()
    {
      _StateMachineEngine.NextStep();
    }

    // timers
    public void StartTimer(double intervall_ms)
    {
       _Thread.StartTimer(intervall_ms);
    }

    public void StopTimer()
    {
       _Thread.StopTimer();
    }

    /**
     * Returns false by default, so every ExceptionError leads to a re-initialize unless a subclass
     * overrides this.
     */
    protected boolean HandleErrorException(ExceptionError e){
        return false;
    }

    protected void ResetWaitReasonFlags(){
        // for derived implementation
    }

}
