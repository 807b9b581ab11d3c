/*
 * Callback that receives an error-level string and the runtime exception being reported.
 */
package leica.disto.api.AsyncSubsystem;

public interface ErrorCallbackDelegate {
	void invoke(String ErrorLevel, RuntimeException Error);
}
