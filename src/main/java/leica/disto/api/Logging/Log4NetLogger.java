/*
 * Writes ILog messages to Android's logcat under a tag fixed at construction, converting each
 * message with String.valueOf so a null message is logged as the text "null".
 */
package leica.disto.api.Logging;

import android.util.Log;

public class Log4NetLogger implements ILog {        
    /**
     * The initializer value never survives, because the only constructor always overwrites it with
     * the given name.
     */
    private String TAG = "DISTOAPI";
    
    public Log4NetLogger(String name) {
        this.TAG = name;
    }
    
    public final void Debug (Object message) {        
        String msg = String.valueOf(message);
        
        Log.d(TAG,  msg);
    }
    
    public final void Info (Object message) {        
        String msg = String.valueOf(message);
        
        Log.i(TAG,  msg);
    }
    
    public final void Info (Object message, RuntimeException rex) {        
        String msg = String.valueOf(message);
        
        // Passing the exception to Log.i makes logcat append its stack trace after the message.
        Log.i(TAG,  msg, rex);
    }
    
    public final void Warn (Object message) {        
        String msg = String.valueOf(message);
        
        Log.w(TAG,  msg);
    }
    
    public final void Warn (Object message, RuntimeException rex) {        
        String msg = String.valueOf(message);
        
        Log.d(TAG, msg, rex);
    }
    
    public final void Error (Object message) {        
        String msg = String.valueOf(message);
        
        Log.e(TAG,  msg);
    }
    
    public final void Error (Object message, RuntimeException rex) {        
        String msg = String.valueOf(message);
        
        Log.d(TAG, msg, rex);
    }
}
