/*
 * Runs named Runnable work items one at a time on a single background thread, in the order they
 * were queued. Callers post work through QueueWorkItem, Flush and Shutdown; each appends a command
 * to a shared list and sets one manual-reset event. The thread's run loop takes those commands
 * first-in first-out and runs the next item, clears pending items or stops. The item list, the
 * command list and the running item are all guarded by this object's monitor. A failing item is
 * logged and handed to the error callback, and the loop then goes on with the next command.
 */
package leica.disto.api.AsyncSubsystem;

import java.util.ArrayList;

import leica.disto.api.JavaParts.ManualResetEvent;
import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

/**
* @brief Class implements a single work item queue from the subsystem
*/
public class WorkItemQueue implements IWorkItemQueue, Runnable
{
	@Override
	public final boolean getIsWorkItemRunning()
	{
	
	synchronized(this)
	{
		return _RunningItem != null;
	}
	}
	
    @Override
    public final String getRunningItemName()
    {
    	// Meaningful only while an item runs, since _RunningItem is null between items.
    	return _RunningItem.getName();
    }

	private boolean getIsRunning()
	{
	
	synchronized(this)
	{
		return _IsRunning;
	}
	}
	
	private void setIsRunning(boolean value)
	{
	
	synchronized(this)
	{
		_IsRunning = value;
	}
	}
	
	
    private String name;
    public String getName()
    {
    	return name;
    }
   
	private ILog _Logger;
	private CWorkItem _RunningItem;
	private ArrayList<CWorkItem> _WorkItems;
	private ArrayList<ECommand> _Commands;
	private ManualResetEvent _CommandSignal;
	private ErrorCallbackDelegate _ErrorCallback;
	private boolean _IsRunning;
	private final Thread thread;

	public WorkItemQueue(String nameBase, final ErrorCallbackDelegate errorCallback, ILog logger)
	{
		name = nameBase + ".WorkItemQueue";
		_Logger = logger;
		_WorkItems = new ArrayList<CWorkItem>();
		_Commands = new ArrayList<ECommand>();
		_CommandSignal = new ManualResetEvent(false);
		_ErrorCallback = new ErrorCallbackDelegate()
		{
			@Override
			public void invoke(String name, RuntimeException ex)
			{
				errorCallback.invoke(name, ex);
			}
		};
		thread = new Thread(this);
		thread.setName(getName());
		thread.start();
		_IsRunning = true;
	}

	@Override
	public final void QueueWorkItem(String name, Runnable callback)
	{
	synchronized(this)
	{
		// After Shutdown, new items are only logged and dropped.
		if (getIsRunning())
		{
			if (getIsWorkItemRunning())
			{
				LogPendingItems();
			}

			CWorkItem workItem = new CWorkItem(name, callback, this);
			_WorkItems.add(workItem);
	
			// Each item gets exactly one execute command, and each execute runs at most one item.
			SendCommand(ECommand.execute);
		}
		else
		{
			String message = String.format("Work item %1$s added to work item queue %2$s, which is not running", name, getName());
			_Logger.Warn(message);
		}
	}
	}

	@Override
	public final void Flush()
	{
		// Flush goes through the command list, so it clears only the items still pending when the
		// thread reaches it; an item already running finishes.
		SendCommand(ECommand.flush);
	}


	@Override
	public final void Shutdown()
	{
		if (getIsRunning())
		{
	
			// Clearing the flag first makes later QueueWorkItem calls refuse work. Because
			// commands are handled in order, join returns only after commands queued ahead of
			// terminate have run.
			setIsRunning(false);
			SendCommand(ECommand.terminate);

			try
			{
			
				thread.join();
			}
			catch (InterruptedException e)
			{
				LogManager.GetLogger(this.getClass()).Error("", new RuntimeException(e));
			}
		}
	}
	

	private void SendCommand(ECommand command)
	{
	synchronized(this)
	{
		_Commands.add(command);
		// The event stays set until WaitForCommand resets it.
		_CommandSignal.Set();
	}
	}

	@Override
	public void run()
	{
		boolean terminate = false;
		
		do
		{
			ECommand command = WaitForCommand();
			
			if (command !=  ECommand.none)
			{
				_Logger.Info("CMD: " + command);
			}
			
			switch (command)
			{
			case execute:
				ExecuteNextItem();
				break;
			case flush:
				FlushAllQueuedItems();
				break;
			case terminate:
				terminate = true;
				break;
			default:
				break;
			}

		} while (terminate ==false);
	}

	private ECommand WaitForCommand()
	{
		ECommand command = GetCommand();
		if (command == ECommand.none)
		{
			_CommandSignal.WaitOne();
			command = GetCommand();
		}
		// Resetting after taking a command loses nothing: a command that arrives in between is
		// still in the list, so the next GetCommand returns it without waiting.
		_CommandSignal.Reset();
		return command;
	}

	private void ExecuteNextItem()
	{
		CWorkItem nextItem = GetNextWorkItem();
		// After a flush, an execute command can find the list empty; nextItem is then null and
		// the command is skipped.
		if (nextItem == null)
		{
			return;
		}
		// Marking the running item lets QueueWorkItem report items still pending behind it.
		SetRunningItem(nextItem);
		nextItem.Execute();
		SetRunningItem(null);
	}

	private ECommand GetCommand()
	{
	synchronized(this)
	{
		ECommand firstCommand = ECommand.none;

		if (_Commands.size() > 0)
		{
			firstCommand = _Commands.get(0);
			_Commands.remove(0);
		}

		return firstCommand;
	}
	}

	private CWorkItem GetNextWorkItem()
	{
	synchronized(this)
	{
		CWorkItem nextItem = null;

		if (_WorkItems.size() > 0)
		{
			nextItem = _WorkItems.get(0);
			_WorkItems.remove(0);
		}

		return nextItem;
	}
	}

	private void SetRunningItem(CWorkItem runningItem)
	{
	synchronized(this)
	{
		_RunningItem = runningItem;
	}
	}

	private void FlushAllQueuedItems()
	{
	synchronized(this)
	{
		_WorkItems.clear();
	}
	}

	private void LogPendingItems()
	{
		// Called from QueueWorkItem while it holds the lock, so the list cannot change during the
		// loop.
		LogWarn(String.format("Work item queue %1$s: item %2$s still running! %3$s items pending", getName(), _RunningItem.getName(), _WorkItems.size()));

		for (CWorkItem pendingItem : _WorkItems)
		{
			LogDebug("..." + pendingItem.getName());
		}
	}

	private void LogDebug(String message)
	{
		if (_Logger != null)
		{
			_Logger.Debug(message);
		}
	}

	private void LogWarn(String message)
	{
		if (_Logger != null)
		{
			_Logger.Warn(message);
		}
	}

	private enum ECommand
	{
		none,
		execute,
		terminate,
		flush;
		
		public int getValue() { return this.ordinal(); }
		public static ECommand forValue(int value) { return values()[value]; }
	}

	private static class CWorkItem
	{
		private String _Name;
		
		public final String getName()
		{
				return _Name;
		}

		private Runnable _Callback;
		private WorkItemQueue _Queue;

		public CWorkItem(String name, Runnable callback, WorkItemQueue queue)
		{
			_Name = name;
			_Callback = callback;
			_Queue = queue;
		}

		public final void Execute()
		{
			try
			{
				_Callback.run();
			}
			catch (RuntimeException ex)
			{
				// A failed item is logged here, and the queue thread keeps running.
				_Queue._Logger.Error(String.format("Work item %1$s on queue %2$s failed", _Name, _Queue.getName()), ex);
				HandleError(ex);
			}
		}

		private void HandleError(RuntimeException ex)
		{
			if (_Queue._ErrorCallback != null)
			{
				try
				{
					_Queue._ErrorCallback.invoke(_Name, ex);
				}
				catch (RuntimeException handleExeception)
				{
					// A failure inside the error callback is only logged, so it cannot end the
					// queue thread.
					_Queue._Logger.Error(String.format("Work item %1$s on queue %2$s failed to handle an error", _Name, _Queue.getName()), handleExeception);
				}
			}
		}
	}
}
