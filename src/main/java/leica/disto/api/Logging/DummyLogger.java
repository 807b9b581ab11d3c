/*
 * Implements each ILog method with an empty body, so every message and exception passed to it is
 * discarded and nothing is written anywhere.
 */
package leica.disto.api.Logging;

public class DummyLogger implements ILog {
    public final void Debug(Object message) {}
    public final void Error(Object message) {}
    public final void Error(Object message, RuntimeException rex) {}
    public final void Info(Object message) {}
    public final void Info(Object message, RuntimeException rex) {}
    public final void Warn(Object message) {}
    public final void Warn(Object message, RuntimeException rex) {}    
}
