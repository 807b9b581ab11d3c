/*
 * Default cleanup reason used by Action.Cancel() and StateMachineEngine.Cleanup() when no reason
 * is given.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

public class ExceptionCleanupStop extends ExceptionCleanup implements Serializable {

	public ExceptionCleanupStop(RuntimeException Reason) {
		super (Reason);
	}

	public ExceptionCleanupStop() {
	}
}
