/*
 * Root of the subsystem's unchecked exceptions. Every instance carries the fixed message
 * "Exception" plus an optional cause, and subclasses can log through the logger named
 * AllExceptions.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

public abstract class ExceptionCore extends RuntimeException
implements Serializable {

	protected ExceptionCore (RuntimeException innerException) {
		super("Exception", innerException);
	}

	protected final ILog getLogger() {
		return LogManager.GetLogger("AllExceptions");
	}

	protected ExceptionCore () {
		this(null);
	}
}
