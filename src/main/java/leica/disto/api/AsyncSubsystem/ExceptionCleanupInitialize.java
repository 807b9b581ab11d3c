/*
 * Concrete cleanup exception that can be built with or without a wrapped runtime exception as its
 * cause.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

public class ExceptionCleanupInitialize extends ExceptionCleanup implements Serializable {

	public ExceptionCleanupInitialize(RuntimeException Reason) {
		super (Reason);
	}

	public ExceptionCleanupInitialize() {
	}
}
