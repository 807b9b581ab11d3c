/*
 * Command that runs the current state's Startup handler and returns true, so completion is
 * signalled.
 */
package leica.disto.api.AsyncSubsystem;

public class CommandStartup extends Command {

	public CommandStartup(StateMachineContext Context) {
		super(Context);
	}

	public boolean Execute(SubsystemState State) {
		State.Startup(_Context);
		return true;
	}
}
