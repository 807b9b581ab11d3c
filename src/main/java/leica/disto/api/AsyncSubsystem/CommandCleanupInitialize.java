/*
 * Command that passes its stored runtime exception to the current state's CleanupInitialize and
 * returns true, so the engine signals its completion.
 */
package leica.disto.api.AsyncSubsystem;

public class CommandCleanupInitialize extends Command {

	public CommandCleanupInitialize(StateMachineContext Context,
			RuntimeException Reason) {
		super(Context);

		_ExceptionContext = Reason;
	}

	public boolean Execute(SubsystemState State) {
		State.CleanupInitialize(_Context, _ExceptionContext);
		return true;
	}
	private RuntimeException _ExceptionContext;
}
