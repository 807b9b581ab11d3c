package leica.disto.api.AsyncSubsystem;

import leica.disto.api.JavaParts.BuildConfig;

/**
 * The typed version of SyncObject. 
 * It adds additional functionality to handle return values of type T
 */
public class SyncObjectTyped<T>
    extends SyncObject
{
    private T _TypedResult;

    @Override
    public final T getResult()
    {
        synchronized (this)
        {
          return _TypedResult; 
        }
    }
  
    @Override
    public final void setResult(Object value)
    {
        synchronized (this)
        {
          ResultObj= value; 
          // This cast is unchecked, so a value of the wrong type fails only when a caller uses it
          // as T.
          _TypedResult = (T)value; 
        }
    }

    /// <summary>
    /// Creates a new SyncObjectTyped instance in non signalled state.
    /// </summary>
    public SyncObjectTyped()
    {
        this(false);
    }

    /// <summary>
    /// Creates new SyncObjectTyped and defines whether it is initially signalled or not.
    /// </summary>
    /// <param name="initialState">signalling state of the synchronization event</param>
    public SyncObjectTyped(boolean initialState)
    {
        super(initialState);
    }

    /// <summary>
    /// Triggers any waiting or new coming synchronizing methods
    /// and dispatches the signalled event.
    /// </summary>
    /// <param name="result">typed result data</param>
    @Override
    public void  SignalCompletion(Object result)
    {
        synchronized (this)
        {
           ResultObj= result; 
           // Both result fields are written under the same lock before signalling, so waiters see
           // a result that matches.
           _TypedResult = (T)result; 
            SignalCompletion();
        }
    }

    /// <summary>
    /// Waits for completion and returns the typed result.
    /// </summary>
    @Override
    public final  T  Synchronize ()
    {
      if (BuildConfig.DEBUG) {
        SynchronizeCalled = true;
      }

      _Evt.WaitOne();

      // throw exception if exists
      HasException();

      return _TypedResult;
    }

    /**
     * Synchronizes a method call. Like C#.
     */
    public final T SynchronizeWithResult(int timeout)
    {
        if (BuildConfig.DEBUG) {
            SynchronizeCalled = true;
        }

        // A timeout throws ExceptionTimeout instead of returning null, so a null return means a
        // null result.
        boolean retval = _Evt.WaitOne(timeout,false);

        if (!retval)
        {
            throw new ExceptionTimeout();
        }

        // throw exception if exists
        HasException();

        return _TypedResult;
    }


}
