/*
 * First-in, first-out list of commands paired with a manual-reset event that tells a waiting
 * thread there is work. Every method that changes the list locks the queue object. The event is
 * set on add or Resume unless the queue is suspended, and reset when the list empties or is
 * flushed. While suspended, adds still enqueue but leave the event alone until Resume.
 */
package leica.disto.api.AsyncSubsystem;

import java.util.ArrayList;

import leica.disto.api.JavaParts.ManualResetEvent;

public class CommandQueue {

	public CommandQueue(EAsyncCallQueue QueueType) {
		_Commands = (new ArrayList());
		_QueueEvent = (new ManualResetEvent(false));
		_QueueType = QueueType;
	}

	public final void AddTail(Command Command, boolean UniqueOnly) {
		synchronized (this) {
			// With UniqueOnly, a command whose exact class is already queued is silently dropped;
			// subclasses count as different types.
			if (!UniqueOnly || IsUniq(Command)) {
				_Commands.add(Command);

				if (!_Suspended) {
					_QueueEvent.Set();
				}
			}
		}
	}

	public final Command RemoveHead() {
		synchronized (this) {
			if (_Commands.isEmpty()) {
				_QueueEvent.Reset();
				return null;
			} else if (_Commands.size() == 1) {
				_QueueEvent.Reset();
			}

			Command command = ((Command)(_Commands.get(0)));

			_Commands.remove(0);
			return command;
		}
	}

	public final void SkipCommand(Class SkipType) {
		synchronized (this) {
			boolean Repeat;
			// The scan restarts after each removal, so shifted indexes cannot hide a match, and
			// every command of exactly that class is removed.
			do {
				Repeat = false;
				for (int CommandNo = 0; CommandNo < _Commands.size(); CommandNo++) {
					Command CurrentCommand = (Command) _Commands.get(CommandNo);
					Class CurrentType = CurrentCommand.getClass();
					if (CurrentType == SkipType) {
						_Commands.remove(CommandNo);
						Repeat = true;
						break;
					}
				}
			} while (Repeat == true);

			if (_Commands.isEmpty()) {
				_QueueEvent.Reset();
			}
		}
	}
	public final ManualResetEvent GetEvent() {
		return _QueueEvent;
	}
	public final void Flush() {
		synchronized (this) {
			_Suspended = false;
			_Commands.clear();
			_QueueEvent.Reset();
		}
	}

	public final void Resume() {
		synchronized (this) {
			_Suspended = false;
			// Sets the event only when work is waiting, so resuming an empty queue wakes nobody.
			if ((_Commands.size() > 0)) {
				_QueueEvent.Set();
			}
		}
	}

	public final void Suspend() {
		synchronized (this) {
			_Suspended = true;
		}
	}
	private ArrayList _Commands;
	private ManualResetEvent _QueueEvent;

	private boolean IsUniq(Command Command) {
		Class NewCommandType = Command.getClass();

		for (int CommandNo = 0; CommandNo < _Commands.size(); CommandNo++) {
			Command CurrentCommand = (Command) _Commands.get(CommandNo);
			Class CurrentType = CurrentCommand.getClass();
			if (CurrentType == NewCommandType) {
				// Command is already in queue:
				return false;
			}
		}

		return true;
	}
	private boolean _Suspended;
	private EAsyncCallQueue _QueueType = EAsyncCallQueue.values()[0];
}
