/*
 * Abstract base for error exceptions; its no-argument constructor leaves the cause null.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

public abstract class ExceptionError extends ExceptionCore implements
Serializable {

	protected ExceptionError (RuntimeException innerException) {
		super(innerException);
	}

	protected ExceptionError () {
		this(null);
	}
}
