/*
 * Logs any uncaught exception, passes it on to the default handler captured at construction, then
 * finishes the given activity.
 */
package com.syvara.mapsmart.SupportClasses;

import android.app.Activity;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity app = null;

    public TopExceptionHandler(Activity app)
    {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        Utilities.logError(e,"UEH");
        defaultUEH.uncaughtException(t, e);
        app.finish();
    }
}
