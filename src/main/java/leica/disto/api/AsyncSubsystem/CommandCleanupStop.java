/*
 * Command that passes its stored runtime exception to the current state's CleanupStop and returns
 * true, so the engine signals completion.
 */
package leica.disto.api.AsyncSubsystem;

public class CommandCleanupStop extends Command {

	public CommandCleanupStop(StateMachineContext Context,
			RuntimeException Reason) {
		super(Context);

		_ExceptionContext = Reason;
	}

	public boolean Execute(SubsystemState State) {
		State.CleanupStop(_Context, _ExceptionContext);
		return true;
	}
	private RuntimeException _ExceptionContext;
}
