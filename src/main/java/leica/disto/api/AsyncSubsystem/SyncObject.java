package leica.disto.api.AsyncSubsystem;

import leica.disto.api.JavaParts.BuildConfig;
import leica.disto.api.JavaParts.ManualResetEvent;
import leica.disto.api.JavaParts.Trace;

/**
 * This class wraps up a ManualResetEvent for synchronization of Method Call /
 * Method Reply
 *
 */
public class SyncObject extends ManualResetEvent {

  /**
   * Used only to number instances in debug builds, so finalize can report which object was never
   * synchronized.
   */
  private static int _ObjCounter = 0;

  private RuntimeException _Exception;

  protected ManualResetEvent _Evt;

  private int _ObjNumber;
  public boolean SynchronizeCalled = false;

  protected Object ResultObj;


  // is signalled yet
  private boolean _Signalled;
  



  /**
   * Creates a new SyncObject in non signalled state
   */
  public SyncObject() {
    this(false);
  }

  /**
   * Creates new SyncObject and defines whether it is initially signalled or not.
   */
  public SyncObject(boolean initialState) {
    super(initialState);

    // initialize locks
    _Signalled = initialState;
    // There are two events: _Evt is what Synchronize waits on, while this object itself is what
    // group waits such as SyncObjArray use.
    _Evt = new ManualResetEvent(initialState);
    if (initialState == true) {
      _Evt.Set();
    }

    if (BuildConfig.DEBUG) {
      synchronized (this) {
        _ObjNumber = _ObjCounter++;
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Debug aid: in builds where the flag is never set, every instance is reported when it is
    // finalized.
    if (!SynchronizeCalled) {
      Trace.WriteLine("Synchronize was never called for obj number: " + _ObjNumber);
      if (ResultObj != null) {
        Trace.WriteLine("resultObj: " + ResultObj);
      }
    }
  }


  /**
   * The stored exception is thrown at most once, because it is cleared before the throw.
   */
  public void HasException() {
    synchronized (this) {
      if (_Exception != null) {
        RuntimeException exc = _Exception;
        _Exception = null;
        throw exc;
      }
    }
  }

  /**
   * Synchronizes a method call. Like C#.
   */
  public Object Synchronize() {
    if (BuildConfig.DEBUG) {
      SynchronizeCalled = true;
    }

    // Waits with no timeout; it returns only after SignalCompletion or AttachException.
    _Evt.WaitOne();

    // throw exception if exists
    HasException();

    return ResultObj;
  }

    /**
     * Synchronizes a method call. Like C#.
     *
     * @param timeout
     */
    public void Synchronize(int timeout)
    {
        SynchronizeCalled = true;

        boolean retval = _Evt.WaitOne(timeout,false);

        if (!retval)
        {
            throw new ExceptionTimeout();
        }

        // throw exception if exists
        HasException();
    }

  /**
   * Returns the result of the async OP.
   */
  public Object getResult() {
    synchronized (this) {
      return ResultObj;
    }
  }

  public void setResult(Object obj) {
    synchronized (this) {
      ResultObj = obj;
    }
  }

  public boolean HasResult() {
    synchronized (this) {
      return (ResultObj != null);
    }
  }

  public static ManualResetEvent WaitHandle(SyncObject obj) {
    if (BuildConfig.DEBUG) {
      obj.SynchronizeCalled = true;
    }

    return obj._Evt;
  }

  @Override
  public String toString() {
    String ret = String.format(
      " signalled=%1$s" +
      " synchronizeCalled=%2$s" +
      " objCounter=%3$s" +
      " objNumber=%4$s",
      _Signalled,
      SynchronizeCalled,
      _ObjCounter,
      _ObjNumber);

    ret += String.format(
      " signalled=%1$s",
      _Signalled);

    return ret;
  }

  /**
   * Triggers any waiting or new coming synchronizing methods
   * and dispatches the signalled event.
   */
  public final void SignalCompletion() {

    boolean firesignalledEvent = false;

    Object result;
    RuntimeException exp;
    // Both events are set under the lock, but the handler is invoked after the lock is released
    // with a snapshot of the result and exception.
    synchronized (this) {
      exp = _Exception;
      result = ResultObj;

      _Signalled = true;
      _Evt.Set();
      this.Set();
      firesignalledEvent = true;
    }
    if (firesignalledEvent == true) {
      // signal event handler
      if(SignalledEvent != null) {
        SignalledEvent.invoke(this, result, exp);
      }
    }
  }

  /**
   * Returns the Result object without Terminating
   * @return Object result set from caller
   */
  public Object GetResultNoReset() {
    Object result;
    synchronized (this) {
      result = ResultObj;
    }
    return result;
  }

  public void AttachException(RuntimeException ex) {
    synchronized (this) {
      // Only the first exception is kept, and it also completes the object, so waiters wake up and
      // throw it.
      if (_Exception == null) {
        _Exception = ex;
        SignalCompletion();
      }
    }
  }


  public void SetResult(Object result) {
    setResult(result);
  }

  public final boolean getIsSignalled() {
    synchronized (this) {
      return _Signalled;
    }
  }

  // event handler
  public interface SignalledHandler {
    void invoke(SyncObject sender, Object obj, RuntimeException exc);
  }

  private SignalledHandler SignalledEvent;


  public void SignalCompletion(Object result) {
    synchronized (this) {
      ResultObj = result;
      SignalCompletion();
    }
  }

  public void ResetCompletion() {
    synchronized (this) {
      if (BuildConfig.DEBUG) {
        SynchronizeCalled = true;
      }

      _Signalled = false;
      // Both _Evt and the base event set in SignalCompletion are reset along with the flag.
      _Evt.Reset();
      this.Reset();
    }
  }


}
