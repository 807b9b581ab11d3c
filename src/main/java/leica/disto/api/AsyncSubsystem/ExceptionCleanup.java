/*
 * Abstract base for the reasons attached to sync objects when work is cancelled, optionally
 * wrapping a cause.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

public abstract class ExceptionCleanup extends ExceptionCore implements Serializable {

	protected ExceptionCleanup (RuntimeException Reason) {
		super(Reason);
	}

	protected ExceptionCleanup () {
	}
}
