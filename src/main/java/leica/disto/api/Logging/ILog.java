/*
 * Declares leveled logging calls; Info, Warn and Error also accept a RuntimeException, while Debug
 * takes only a message.
 */
package leica.disto.api.Logging;

public interface ILog {
    void Info(Object message);
    void Info(Object message, RuntimeException rex);
    void Debug(Object message);
    void Warn(Object message);
    void Warn(Object message, RuntimeException rex);
    void Error(Object message);
    void Error(Object message, RuntimeException rex); 
}
