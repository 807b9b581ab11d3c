/*
 * Command that runs the current state's Shutdown handler and returns true, so completion is
 * signalled.
 */
package leica.disto.api.AsyncSubsystem;

public class CommandShutdown extends Command {

	public CommandShutdown(StateMachineContext Context) {
		super(Context);
	}

	public boolean Execute(SubsystemState State) {
		State.Shutdown(_Context);
		return true;
	}
}
