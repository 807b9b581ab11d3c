/*
 * Error exception with no cause and the inherited fixed message.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;

public class ExceptionTimeout extends ExceptionError implements Serializable {

	public ExceptionTimeout() {
		super(null);
	}
}
