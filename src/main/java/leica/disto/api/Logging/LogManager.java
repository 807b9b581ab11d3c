/*
 * Returns a new Log4NetLogger per call; a Class is tagged by its fully qualified name.
 */
package leica.disto.api.Logging;

public class LogManager {
    public static ILog GetLogger(String name) {
        return new Log4NetLogger(name);    
    }
    
    public static ILog GetLogger(Class Type) {
        return GetLogger(Type.getName());
    }
}
