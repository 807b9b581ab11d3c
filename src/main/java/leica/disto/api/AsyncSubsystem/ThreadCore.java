package leica.disto.api.AsyncSubsystem;

import java.util.Arrays;

import leica.disto.api.JavaParts.ManualResetEvent;
import leica.disto.api.Logging.LogManager;

/**
 * Runs ThreadMain on its own thread and stops it through _TerminationEvent.
 */
public abstract class ThreadCore implements Runnable
{
    public final String  getName(){
        return _Thread.getName();
    }

    /**
     * The ordinal order is part of the encoding: forValue(1) is TimeoutExpired, and an
     * out-of-range value throws.
     */
    public enum WaitExpired{
        MsgReceived,
        TimeoutExpired,
        HandleSignalled;

        public int getValue()
        {
            return ordinal();
        }

        public static WaitExpired forValue(int value)
        {
            return values()[value];
        }
    }

    private static final int InfiniteTimeoutValue = -1;

    protected ManualResetEvent _TerminationEvent = new ManualResetEvent(false);

    protected Thread _Thread;

    protected ThreadCore(String ThreadName)
    {
        // init classic thread
        _Thread = new Thread(this);
        _Thread.setName(ThreadName);
    }

  @Override
  public void run() {
    // A RuntimeException ends the thread after it is printed; it is not re-thrown, so Terminate's
    // join still returns.
    try
    {
      // Call the thread main loop of the derived class
        ThreadMain();
    }

    catch (RuntimeException e)
    {
        // Report any exceptions to trace output
        System.out.println("[E] in Thread '" + _Thread.getName() + "' :" + e.getMessage());

        // stack trace on error
        System.out.println("[E] ***************** Stack Trace *********************");
        System.out.print(Arrays.deepToString(e.getStackTrace()));
        System.out.println("[I]    Thread '" + _Thread.getName() + "' terminates...");
    }
  }
  /*---------------------------------------------------------------------------------------*/

  public void Terminate()
    {
      //this will signal the termination of the thread
        _TerminationEvent.Set();

        // wait till thread has been stopped
        try {
            // Blocks until ThreadMain returns, so ThreadMain must watch _TerminationEvent or this
            // call never returns.
            _Thread.join();
        } catch (InterruptedException e) {
            // An interrupt during the join is logged, and Terminate then returns without the
            // thread being stopped.
            LogManager.GetLogger(getClass()).Error("", new RuntimeException(e));
        }

    }
/*---------------------------------------------------------------------------------------*/

    public void Start()
    {
      _Thread.start();
    }

     /// <summary>
    /// Override method in derived class. The thread main functionality
    /// is implemented here after the thread was start.
    /// </summary>
    protected abstract void ThreadMain();
}
