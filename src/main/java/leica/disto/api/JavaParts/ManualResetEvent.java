package leica.disto.api.JavaParts;

import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.Logging.LogManager;

/**
 * Stays open after Set until Reset is called, and every waiter is released. The constructor
 * argument is the initial state: true starts it open.
 */
public class ManualResetEvent
{
	public static int WaitTimeout = 0x00000100;

	private final Object monitor = new Object();
	public volatile boolean open = false;
	private final boolean state;

	public ManualResetEvent(boolean state)
	{
		this.state = state;
		this.open = state;
	}

	public void WaitOne()
	{
		synchronized (monitor)
		{
			// The loop guards against spurious wakeups. An interrupt is logged and waiting goes
			// on.
			while (!open)
			{
				try
				{
					monitor.wait();
				}
				catch (InterruptedException e)
				{
					LogManager.GetLogger(getClass()).Error("", new RuntimeException(e));
				}
			}
		}
	}

	public boolean WaitOne(long timeoutMillis)
	{
		synchronized (monitor)
		{
			if (this.open || timeoutMillis == 0)
			{
				// returns immediately if it's already open, or with a zero timeout (a test of the
				// state; Java's wait(0) would wait forever)
				return this.open;
			}
			try
			{
				// A single timed wait: a spurious wakeup or an interrupt returns early with the
				// current state.
				monitor.wait(timeoutMillis);
			}
			catch (InterruptedException e)
			{
				LogManager.GetLogger(getClass()).Error("", new RuntimeException(e));
			}
			return this.open;
		}
	}

	public void Set()
	{
		synchronized (monitor)
		{
			open = true;
			monitor.notifyAll();
		}
	}

	public void Reset()
	{
		synchronized (monitor)
		{
			open = false;
		}
	}

	public boolean WaitOne(int timeoutMillis, boolean exitContext)
	{
		return this.WaitOne((long)timeoutMillis);
	}

	public static boolean WaitAll(SyncObjArray events)
	{
		return WaitAll(events, 0);
	}

	public static boolean WaitAll(SyncObjArray events, int timeoutMillis)
	{
		return WaitAll(events, timeoutMillis, false);
	}

	/**
	 * Busy-polls the open flags without sleeping. With a timeout of 0 the flags are tested once.
	 */
	public static boolean WaitAll(SyncObjArray events, int timeoutMillis, boolean exitContext)
	{
		long exitTimestamp = System.currentTimeMillis() + timeoutMillis;
		do
		{
			boolean waitSuccessful = true;
			for (SyncObject obj : events)
			{
				if (!obj.open)
				{
					waitSuccessful = false;
				}
			}
			if (waitSuccessful)
			{
				return true;
			}
		}
		while (exitTimestamp > System.currentTimeMillis());
		return false;
	}

	/**
	 * Busy-polls and returns the index of the first open event, skipping nulls, or WaitTimeout
	 * (256) once the time is up.
	 */
	public static int WaitAny(ManualResetEvent[] events, int timeoutMillis, boolean exitContext)
	{
		long exitTimestamp = System.currentTimeMillis() + timeoutMillis;
		int handle;
		do
		{
			handle = 0;
			for (ManualResetEvent obj : events)
			{
				if (obj != null && obj.open)
				{
					return handle;
				}
				handle++;
			}
		}
		while (exitTimestamp > System.currentTimeMillis());
		return WaitTimeout;
	}

	public static int WaitAny(ManualResetEvent[] events, int timeoutMillis)
	{
		return WaitAny(events, timeoutMillis, false);
	}

	/**
	 * Spins forever without sleeping until one event opens; a null element throws
	 * NullPointerException.
	 */
	public static int WaitAny(ManualResetEvent[] events)
	{
		for (;;)
		{
			int i = 0;
			for(ManualResetEvent event : events)
			{
				if (event.open)
					return i;
				i++;
			}
		}
	}
}
