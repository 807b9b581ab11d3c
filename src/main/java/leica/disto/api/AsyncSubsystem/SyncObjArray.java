/*
 * Groups SyncObjects so one call can signal, fail or wait on all of them. SignalCompletion and
 * AttachException pass each call on to every element. Each Synchronize overload waits through
 * ManualResetEvent and then calls HasException. SyncObject extends ManualResetEvent and sets its
 * own base event on completion, so the list itself can be handed to the wait helpers.
 */
package leica.disto.api.AsyncSubsystem;

import java.io.Serializable;
import java.util.ArrayList;

import leica.disto.api.JavaParts.ManualResetEvent;
import leica.disto.api.JavaParts.Timeout;

public class SyncObjArray  extends  ArrayList<SyncObject> implements Serializable {
    public SyncObjArray()
    {

    }

    public void SignalCompletion()    {
        for(SyncObject syncObj : this)
        {
            syncObj.SignalCompletion();
        }

    }
    ////----------------------------------------------------------------------------
    public void HasException()
    {
        // Stops at the first element holding an exception, because SyncObject.HasException clears
        // that exception and throws it; later elements keep theirs. Null entries are skipped.
        for(SyncObject syncObj : this)
        {
            if (syncObj != null)
            {
                syncObj.HasException();
            }
        }

    }
    ////----------------------------------------------------------------------------
    public void AttachException(ExceptionCore ex){
         // Each SyncObject keeps only the first exception it receives and signals completion when
         // it stores one, so this also releases anyone waiting.
         for(SyncObject syncObj : this){
             syncObj.AttachException(ex);
         }
    }

    ////----------------------------------------------------------------------------
    @Override
    public boolean add(SyncObject pSyncObj){
        return super.add(pSyncObj);
    }

    public void Synchronize()
    {
        ManualResetEvent.WaitAll(this);
        HasException();
    }

    public void Synchronize(int timeout)
    {
        boolean retval = ManualResetEvent.WaitAll(this,timeout,false);

        if (!retval)
        {
            // A false result from WaitAll means the timeout ran out before the elements were
            // signalled.
            throw new ExceptionTimeout();
        }

        HasException();
    }
    
    ////----------------------------------------------------------------------------
    public void Synchronize(ManualResetEvent pTerminationEvent)
    {
        Synchronize(pTerminationEvent,Timeout.Infinite);
    }

    ////----------------------------------------------------------------------------
    public void Synchronize(ManualResetEvent pTerminationEvent, int timeout)
    {
        // decrease number of wait objects to be '0' until all handles are signalled
        // otherwise it's a timeout
        ManualResetEvent[] events = new ManualResetEvent[this.size()+1];
        int index =0;

        // The termination event goes after the list's events at index size(); with three elements
        // it sits in slot 3 of a four-slot array.
        System.arraycopy(convert(this),0,events,0, this.size());
        events[this.size() + index++] = pTerminationEvent;

        for (; ; )
        {
            int retval = ManualResetEvent.WaitAny(events,timeout,false);
            if (retval == ManualResetEvent.WaitTimeout)
            {
                // operation aborted or error
                throw new ExceptionTimeout();
            }
            else
            {
                // Runs after every wake-up, so an exception on any element is thrown before the
                // others finish.
                HasException();
            }

            // remove processed handle
            events = RemoveOne(events , retval);

            // The termination event is checked directly, so the loop ends even if its slot was
            // just removed from the array.
            if (pTerminationEvent.WaitOne(0L))
            {
                // Abort
                break;
            }
            else if (ManualResetEvent.WaitAll(this,0))
            {
                // all handles signalled
                break;
            }
        }
    }

    ////----------------------------------------------------------------------------
    private ManualResetEvent[] RemoveOne(ManualResetEvent[] events, int index) {
        // Example: four events and index 1 give a three-slot array holding events 0, 2 and 3; for
        // index 3 the tail copy is skipped.
        ManualResetEvent[] array = new ManualResetEvent[events.length - 1];
        System.arraycopy(events,0,array,0,index);
        if (index < array.length) {
            System.arraycopy(events,index + 1,array,index, array.length - index);
        }
        return array;
    }

    public static ManualResetEvent[] convert(SyncObjArray data)
    {
        ManualResetEvent[] evt = new ManualResetEvent[data.size()];
        for(int i =0; i < data.size();i++){
           evt[i] = data.get(i);
        }
        return evt;
    }


}
