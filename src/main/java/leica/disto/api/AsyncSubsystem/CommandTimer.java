/*
 * Command that runs the state's ProcessTimer handler; returning false means the engine never
 * signals its completion.
 */
package leica.disto.api.AsyncSubsystem;

public class CommandTimer extends Command {

	public CommandTimer(StateMachineContext Context) {
		super(Context);
	}

	public boolean Execute(SubsystemState State) {
		State.ProcessTimer(_Context);
		return false;
	}
}
