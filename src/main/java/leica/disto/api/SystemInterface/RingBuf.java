/*
 * Fixed-size ring of reusable items with a write index _i and a read index _j; _empty counts free
 * slots and _filled counts unread ones. Put stores at _i and advances when it can take a free slot
 * at once; otherwise it overwrites slot _i in place. Get takes the oldest unread slot at _j
 * without waiting. Index updates happen under _mutex, while the semaphores decide whether they
 * happen. Slots must be added with addItem, once per slot, before any other call.
 */
package leica.disto.api.SystemInterface;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/** 
 * リングバッファ
 */
public class RingBuf<T>
{
    
    private int _i = 0 ;
    private int _j = 0;
    private ArrayList<T> _buffer;
    private int _size;
    private int _write_timeout;
    private final Object _mutex ;
    private Semaphore _empty;
    private Semaphore _filled;
    

    /** 
     * コンストラクタ.
     * @param size 要素数
     * @param writeTimeout 書き込みのタイムアウト
    */
    public RingBuf(int size,int writeTimeout,T item)
    {
    	
        _size = size;
        _write_timeout = writeTimeout;
        // Acquiring all size permits of _filled at once leaves it at zero and _empty full, as an
        // empty buffer calls for.
        _empty= new Semaphore( size );
        _filled= new Semaphore( size );
        _filled.tryAcquire(size);
        _mutex= new Object();
		// This sets capacity only; the list has no elements until addItem is called.
		_buffer = new ArrayList<T>(_size);
      
       
    }

	/** 
	 * バッファから要素を取得する.
	*/
    public final T Get()
    {
       // Does not wait: with no unread item, this throws ExceptionEmptyImageBuffer at once.
       if(!_filled.tryAcquire())
       {
    	   throw new ExceptionEmptyImageBuffer();
    	   
       }
       synchronized(_mutex)
       {
	     T item = _buffer.get(_j++);
	     // Wraps the read index: with a size of 2, reads go to slots 0, 1, 0 and so on.
	     _j%= _size;
	     _mutex.notify();
        _empty.release();
        return item;
       }
        
    }
    
 
    
   
    public final void Put(T item)
    {
            // This int overload of Semaphore.tryAcquire takes that many permits without waiting,
            // so with LiveImage's value of 1 it succeeds only while a slot is free.
            if(_empty.tryAcquire(_write_timeout))
            {
            	synchronized(_mutex)
            	{
            		_buffer.set(_i++, item);
            		 _i%= _size;
            		 _mutex.notify();
            	     _filled.release();
            	}
            }
            else
            {
            	// When the ring is full, _i equals _j, so this replaces the oldest unread item;
            	// neither index nor _filled changes.
            	_buffer.set(_i, item);
            }
    }

    public final T NextWritable()
    {
    	synchronized(_mutex)
    	{
    		 // Returns the slot the next Put will fill, so callers can write into it before
    		 // calling Put.
    		 return _buffer.get(_i);
    	}
    }

    public final T getItem(int index)
    {
    	synchronized(_mutex)
    	{
	    	if (index < 0 || index >= _size)
	          {
	            throw new IndexOutOfBoundsException();
	          }
	        // index counts from the write position: with a size of 2 and _i at 1, getItem(1) reads
	        // slot 0.
	        index = (_i + index) % _size;
	    	return _buffer.get(index);
    	}
    }
	
	public final void setItem(int index, T item)
    {
    	synchronized(_mutex)
    	{
    	   // Unlike getItem, this index is absolute and has no check beyond ArrayList's own
    	   // bounds.
    	   _buffer.set(index,item);
    	}
    }

public void addItem(T item)
{
	// Neither locked nor capped at size; the ring indexes only the first size items.
	_buffer.add(item);
}


}
