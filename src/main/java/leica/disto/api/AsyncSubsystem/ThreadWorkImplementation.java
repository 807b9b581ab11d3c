package leica.disto.api.AsyncSubsystem;

import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import leica.disto.api.JavaParts.ManualResetEvent;
import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

import tangible.RefObject;

/**
* @brief This class holds the thread of the asynchronous subsystem, which supports
*        the feature to send commands into it ('Posting'). Its {@link ThreadWorkImplementation#ThreadMain()}
*        waits on the command queues and dispatches their commands until the thread is terminated.
*/
public class ThreadWorkImplementation extends ThreadWork {
	private static final ILog _Logger = LogManager.GetLogger("AsyncSubsystem");

	/**
	* @brief This is the high parent class. It is needed to delegate commands sent to this thread class.
	*/
	private SubsystemImplementation _Context;

	/**
	* @brief Creates the thread with one command queue per {@link EAsyncCallQueue} and the timer.
	* @param parent The context subsystem object
	* @param threadName Name of the thread
	*/
	public ThreadWorkImplementation(SubsystemImplementation parent, String threadName)
	{
		super(threadName);

		_Context = parent;
		int i;
			_DummyEvent = new ManualResetEvent(false);
		_CommandQueues = new CommandQueue[EAsyncCallQueue.QueueLastItem.getValue()];

		for (i = 0; i < EAsyncCallQueue.QueueLastItem.getValue(); i++)
		{
			_CommandQueues[i] = new CommandQueue(EAsyncCallQueue.forValue(i));
		}

		_Timer = new Timer();
	}



	/**
	* @brief This function is called from Command objects to schedule themselfs into the respective queue.
	*        If it is called from this thread itself, the Command is executed at once instead of being queued.
	* @param newCommand The command to be scheduled for execution
	* @param queue The id of the queue to schedule the command in
	* @param doAppend Passed on to the queue when adding the command
	*/
	public final void AddCommand(Command newCommand, EAsyncCallQueue queue, boolean doAppend)
	{
		// Running on the worker thread itself, the command is dispatched at once; queuing it there
		// would only be picked up after the current dispatch returns, and a caller waiting on it
		// from inside a dispatch would block its own thread.
		if (_Thread == Thread.currentThread())
		{
				DispatchCommand(newCommand);
		}
		else
		{
			_CommandQueues[queue.getValue()].AddTail(newCommand, doAppend);
		}
	}

	/**
	* @brief Suspends a Command queue so no actions will invoked from this queue anymore
	* @param queue The queue identifier to suspend
	*/
	public final void SuspendCommandQueue(EAsyncCallQueue queue)
	{
		_CommandQueues[queue.getValue()].Suspend();
	}

	/**
	* @brief Resumes a Command queue so actions may be deposited into it.
	* @param queue The queue identifier to resume
	*/
	public final void ResumeCommandQueue(EAsyncCallQueue queue)
	{
		_CommandQueues[queue.getValue()].Resume();
	}

	/**
	* @brief Simply flushes a queue (also all the command objects within) from ALL actions
	* @param queue The queue that should be flushed.
	*/
	public final void FlushCommandQueue(EAsyncCallQueue queue)
	{
		_CommandQueues[queue.getValue()].Flush();
	}


	/**
	* @brief While {@link this#WaitForEvent()} waits only on the command queues and the overall termination event, this method also takes
	*        external ManualResetEvents into account to signal a wait on them. This method takes the most of the "decisions"
	*        on the threads flow control.
	*        Since the high and above normal Command queues are at the "begin" of the array passed on to {@link ManualResetEvent#WaitAny()}, the method is able to process these Command queues,
	*        while waiting on external objects.
	* @param syncObjects A set of external synchronisation objects to wait on.
	* @param interruptFlags A bitmask of the possible reasons to wake up the waiting thread.
	* @param timeout The time in milliseconds, after which we should wake up. Zero or less means there is no timeout.
	* @param index Receives the index of the signalled external synchronisation object, or -1 if no objects were given.
	*/
	public final EInterruptReason WaitOnActionDone(SyncObjArray syncObjects, int interruptFlags, int timeout, RefObject<Integer> index)
	{
		EInterruptReason interruptReason = EInterruptReason.ActionsDone;
		ArrayList<Object> syncArray = new ArrayList<Object>();

		if (syncObjects.isEmpty())
		{
			index.argValue = -1;
			interruptReason = EInterruptReason.ActionsDone;
		}
		else
		{
			boolean endOfLoop = false;
			int objIndex;
			int userIdx;
			EAsyncThreadWakeUpReason reason;


			// Stays 0 unless an external object ends the wait; on termination, command or timeout
			// exits the caller sees 0, not the signalled index.
			index.argValue = 0;

			// Slot order is fixed: termination at 0, high queue at 1, above-normal queue at 2,
			// dummy at 3, external objects from 4 on. WaitForEvent subtracts 4 from the signalled
			// slot, so inserting or removing a fixed slot shifts every external index.
			syncArray.add(_TerminationEvent);
			syncArray.add(_CommandQueues[EAsyncCallQueue.QueueHigh.getValue()].GetEvent());
			syncArray.add(_CommandQueues[EAsyncCallQueue.QueueAboveNormal.getValue()].GetEvent());
			syncArray.add(_DummyEvent);
			// Always 4 here; external object n sits at slot userIdx + n.
			userIdx = syncArray.size();
			for(int n = 0; n < syncObjects.size(); n++)
			{
				syncArray.add(syncObjects.get(n));
			}

			objIndex = 0;
			endOfLoop = false;
			while (!endOfLoop)
			{
				// Rebuilt on each pass because signalled external objects are removed from
				// syncArray below.
				ManualResetEvent[] syncArrayByValue = new ManualResetEvent[syncArray.size()];
				for(int n = 0; n < syncArray.size(); n++)
				{
					syncArrayByValue[n] = ((ManualResetEvent)(syncArray.get(n)));
				}
				RefObject<Integer> objIndexTmp = new RefObject<Integer>(objIndex);
				reason = WaitForEvent(syncArrayByValue, timeout, objIndexTmp);
				objIndex = objIndexTmp.argValue;




				switch (reason)
				{
					case WakeUpTerminateThread:
					{
						// Termination is reported as CommandHigh, so callers handle it like an
						// interrupting high-priority command.
						interruptReason = EInterruptReason.CommandHigh;
						endOfLoop = true;
					}
					break;

					case WakeUpImplEvent:
					{
						interruptReason = EInterruptReason.ActionsDone;

						// With flag 0x40 set, one signalled external object does not end the wait;
						// the loop goes on until all of them are signalled or something else
						// interrupts.
						if ((interruptFlags & 0x40) == 0)
						{
							index.argValue = objIndex;
							endOfLoop = true;
						}
						else
						{
							endOfLoop = false;
						}
					}
					break;

					case WakeUpCommandHigh:
					{
						interruptReason = EInterruptReason.CommandHigh;

						// The high-queue command has already been dispatched inside WaitForEvent;
						// flag 0x0002 only decides whether that interrupts the wait.
						if ((interruptFlags & 0x0002) == 0)
						{
							endOfLoop = false;
						}
						else
						{
							endOfLoop = true;
						}
					}
					break;

					case WakeUpCommandAboveNormal:
					{
						interruptReason = EInterruptReason.CommandAboveNormal;

						// Same as above for the above-normal queue, controlled by flag 0x0001.
						if ((interruptFlags & 0x0001) == 0)
						{
							endOfLoop = false;
						}
						else
						{
							endOfLoop = true;
						}
					}
					break;

					case WakeUpTimeout:
					{
						interruptReason = EInterruptReason.Timeout;
						endOfLoop = true;
					}
					break;

					case WakeUpCommandNormal:
					{
						endOfLoop = false;
						_Logger.Warn(String.format("unhandeled WakeUp event: reason=%1$s", reason.toString()));
					}
					break;

					default:
					{
						endOfLoop = false;
						_Logger.Warn(String.format("unknown WakeUp event: reason=%1$s", reason.toString()));
					}
					break;
				}
				
				syncObjects.HasException();

				// a signalled external object is dropped from the wait list while waiting goes on
				if (!endOfLoop && interruptReason == EInterruptReason.ActionsDone)
				{
					// objIndex counts from the first external object, so userIdx is added to reach
					// its slot; for example objIndex 1 with userIdx 4 removes slot 5. Once only
					// the four fixed slots remain, every external object has been signalled.
					syncArray.remove(objIndex + userIdx);
					if (syncArray.size() == userIdx)
					{
						endOfLoop = true;
					}
				}
			}
		}

		return interruptReason;
	}

	/**
	* @brief The Timer is used to post a time-dependent
	*        Command into the Queue {@link EAsyncCallQueue#QueueAboveNormal} of the Thread {@link this#_Context}.
	*/
	private Timer _Timer;

	/**
	* @brief This boolean is used to flag the Timer beeing stopped/started
	*/
	private boolean _TimerStopped;

	/**
	* @brief Starts the timer
	*/
	public final void StartTimer(double milliSeconds)
	{
		synchronized (this)
		{
			// A one-shot task; milliSeconds is truncated to whole milliseconds.
			_Timer.schedule(new TimerTask()
			{
				
				@Override
				public void run()
				{
					OnTimedEvent(null);
				}
			}, (long)milliSeconds);
			
			// Set after scheduling under the same lock that OnTimedEvent takes, so a task firing
			// early still waits for this flag.
			_TimerStopped = false;
		}
	}

	/**
	* @brief Stops the timer
	*/
	public final void StopTimer()
	{
		synchronized (this)
		{
			// Timer.cancel discards the timer for good, so a fresh one takes its place for the
			// next StartTimer.
			_Timer.cancel();
			_Timer = new Timer();
			_TimerStopped = true;

				// Removes timer commands already queued so none run after the stop.
				_CommandQueues[EAsyncCallQueue.QueueAboveNormal.getValue()].SkipCommand(CommandTimer.class);
		}
	}

	/**
	* @brief This command is sent by the {@link this#_Timer}. it appends a {@link CommandTimer} to the QueueAboveNormal to invoke interval handler
	* @param state not used
	*/
	private void OnTimedEvent(Object state)
	{
		synchronized (this)
		{
			// Guards against a task that was already running when StopTimer cancelled the timer.
			if (!_TimerStopped)
			{
				AddCommand(new CommandTimer(_Context), EAsyncCallQueue.QueueAboveNormal, true);
			}
		}
	}

	public final int getTimerInterval()
	{
		synchronized (this)
		{
			int interval;
			
				interval = 1337;

			return interval;
		}
	}



	/**
	* @brief One command queue per {@link EAsyncCallQueue} value
	*/
	private CommandQueue[] _CommandQueues;

	/**
	* @brief Fills the fourth fixed slot of the wait list built in {@link this#WaitOnActionDone}.
	*/
	private ManualResetEvent _DummyEvent;



	/**
	* @brief This builds up the array, we use to wait on the queues getting CCallbacks.
	* @return the termination event followed by the event of each command queue
	*/
	protected final ManualResetEvent[] BuildStandardSyncArray()
	{
		ManualResetEvent[] syncArray;
		int i;
		int idx;

		// One slot per queue plus one for the termination event at index 0.
		syncArray = new ManualResetEvent[(EAsyncCallQueue.QueueLastItem.getValue()) + 1];

			syncArray[0] = _TerminationEvent;

		for (i = 0; i < (EAsyncCallQueue.QueueLastItem.getValue()); i++)
		{
			// Queue i sits at slot i + 1, which is what WaitForEvent relies on when it maps a
			// signalled slot back to a queue.
			idx = i + 1;
				syncArray[idx] = _CommandQueues[i].GetEvent();
		}

		return syncArray;
	}

	/**
	* @brief This function waits without timeout on any signal being set.
	* @return The reason for waking up.
	*/
	protected final EAsyncThreadWakeUpReason WaitForEvent(ManualResetEvent[] syncArray)
	{
		int index = 0;
		RefObject<Integer> indexTmp = new RefObject<Integer>(index);
		EAsyncThreadWakeUpReason retVal = WaitForEvent(syncArray, 0, indexTmp);
		index = indexTmp.argValue;

		return retVal;
	}

	/**
	* @brief This function waits on any signal being set and dispatches the next command, if a command queue was signalled.
	* @param syncArray The array of synchronisation objects to wait on
	* @param timeout The Timeout when to wake up in any case
	* @param orgIndex Receives the index of the signalled object counted from the fifth entry of the array
	* @return The reason for waking up.
	*/
	protected final EAsyncThreadWakeUpReason WaitForEvent(ManualResetEvent[] syncArray, int timeout, RefObject<Integer> orgIndex)
	{
		EAsyncThreadWakeUpReason retVal = EAsyncThreadWakeUpReason.WakeUpTerminateThread;
		int wakeUpReason;


		orgIndex.argValue = 0;

		// Zero or negative means wait with no timeout.
		if (timeout > 0)
		{
			wakeUpReason = ManualResetEvent.WaitAny(syncArray, timeout, false);
		}
		else
		{
			wakeUpReason = ManualResetEvent.WaitAny(syncArray);
		}

		if (wakeUpReason == 0)
		{
			retVal = EAsyncThreadWakeUpReason.WakeUpTerminateThread;
		}
		else
		{
			// Queue events are matched at queue value + 1 because slot 0 holds the termination
			// event. Only one command is dispatched per wake-up; the queue event decides whether
			// more are waiting.
			if ((wakeUpReason == (EAsyncCallQueue.QueueNormal.getValue() + 1)))
			{
				retVal = EAsyncThreadWakeUpReason.WakeUpCommandNormal;
				DispatchCommand(EAsyncCallQueue.QueueNormal);
			}
			else if ((wakeUpReason == (EAsyncCallQueue.QueueAboveNormal.getValue() + 1)))
			{
				retVal = EAsyncThreadWakeUpReason.WakeUpCommandAboveNormal;
				DispatchCommand(EAsyncCallQueue.QueueAboveNormal);
			}
			else if (wakeUpReason == (EAsyncCallQueue.QueueHigh.getValue() + 1))
			{
				retVal = EAsyncThreadWakeUpReason.WakeUpCommandHigh;
				DispatchCommand(EAsyncCallQueue.QueueHigh);
			}
			else if (wakeUpReason ==  ManualResetEvent.WaitTimeout)
			{
				retVal = EAsyncThreadWakeUpReason.WakeUpTimeout;
			}
			else
			{
				retVal = EAsyncThreadWakeUpReason.WakeUpImplEvent;
				// External objects start at slot 4 in the array built by WaitOnActionDone, so
				// subtracting 4 yields their position in the caller's list.
				wakeUpReason = wakeUpReason - 4;
				if (wakeUpReason > (syncArray.length - 1))
				{
					_Logger.Warn(String.format("unknown synchronization object index signalled: index=%1$s", wakeUpReason));
				}
				else
				{
					orgIndex.argValue = wakeUpReason;
				}

			}
		}

		return retVal;
	}

	/**
	* @brief Waits on the command queues and dispatches their commands until the termination event is signalled.
	*/
	@Override
	protected void ThreadMain()
	{
		boolean quitExecution = false;
		EAsyncThreadWakeUpReason lastRetVal;
		ManualResetEvent[] syncArray = null;

		quitExecution = false;
		while (!quitExecution)
		{
			// Rebuilt on every pass, so queue events are read fresh each time.
			syncArray = this.BuildStandardSyncArray();
			lastRetVal = WaitForEvent(syncArray);

			if (lastRetVal == EAsyncThreadWakeUpReason.WakeUpTerminateThread)
			{
				quitExecution = true;

			}
		}

	}

	@Override
	public void run()
	{
		try
		{
			ThreadMain();
		}
		catch (Exception e)
		{
			Log.e("", "", e);
		}
	}


	/**
	* @brief Dispatches the first queued action of this queue, if there is one
	* @param queue The queue identifier, whose action should be dispatched
	*/
	protected final void DispatchCommand(EAsyncCallQueue queue)
	{
		Command nextCommand = _CommandQueues[queue.getValue()].RemoveHead();

		if (nextCommand != null)
		{
			DispatchCommand(nextCommand);
		}
	}

	protected final void DispatchCommand(Command nextCommand)
	{
		try
		{
			// A failure is logged here instead of being rethrown, so one failing command does not
			// end the thread loop.
			_Context.DispatchCommand(nextCommand);
		}
		catch (ExceptionCore exceptionCore)
		{
			Log.e("DISTO", "EUIAOISIODIUO", exceptionCore);
			// An ExceptionCore is handed back to the command so whoever waits on it can see the
			// failure.
			nextCommand.AttachException(exceptionCore);
		}
		catch (java.lang.RuntimeException e)
		{
			Log.e("DISTO", "EUIAOISIODIU22222222O", e);
			_Logger.Warn("unhandled exception!", e);
		}
		catch (java.lang.Exception e)
		{
			Log.e("2323132321312132", "", e);
		}
	}
}
