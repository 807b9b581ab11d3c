package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionInvalidParameter;
import leica.disto.api.GeoMath.Point;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.ILiveImage;
import leica.disto.api.HardwareInterface.LiveImageChangedHandler;
import leica.disto.api.HardwareInterface.VerticalAxisFace;
import leica.disto.api.JavaParts.BitConverter;

import tangible.RefObject;

/**
 * Keeps recent live camera frames from the sensor, together with the pointing direction, crosshair
 * and face orientation from the latest packet. Set parses a raw packet, updates those fields,
 * copies the image payload into the next slot of a two-slot RingBuf and may raise
 * LiveImageChanged. Get hands out the header values and takes the oldest unread frame from the
 * ring. Set and Get both lock this object, so they never interleave. A notification fires only for
 * the first frame after each Get; frames that arrive before the next Get stay silent.
 */
public class LiveImage implements ILiveImage {
	    
	    /**
	     * When null, no notification is sent; when set, it is called from inside Set.
	     */
	    public LiveImageChangedHandler LiveImageChanged;
	    
	    
	    // non-const fields
	    private RingBuf<ImageData> _Images;
	    /**
	     * Set to true by a notification and cleared by Get; while true, further frames raise no
	     * notification.
	     */
	    private boolean _GetPending;
	    private  int _PendingCounter;
	    private boolean _Disposed;

	    private  Point _Crosshair = new Point();
	    private int _Orientation;
	    private SensorDirection _Direction;
	    

     
	    public LiveImage()
	    {
	    	InitImageBuffers(2, 1);
			_Direction = new SensorDirection();
	    }


	    public final void Dispose()
	    {
	      Dispose(true);
	    }

	    
	    public final void Set(byte[] data, int size)
	    {
		       synchronized (this)
				{
				 
				  Unmarshal(data, size);
				}
	    }

        
	     public final void Get( RefObject<SensorDirection> d, RefObject< Point> c, RefObject< VerticalAxisFace> o,RefObject< byte[]> data, RefObject< Integer> size)
	     {
	    	  
	    	   synchronized(this)
	    	   {
	    		   // Only the latest header is kept, so the direction and crosshair can come from
	    		   // a newer packet than the frame returned below.
	    		   d.argValue = _Direction.Clone();
	    		   c.argValue = _Crosshair.clone();
	    		   // Orientation 0 maps to face One; any other value maps to Two.
	    		   o.argValue = _Orientation==0 ? VerticalAxisFace.One : VerticalAxisFace.Two;
	    		  // Throws ExceptionEmptyImageBuffer when no unread frame exists, after d, c and o
	    		  // have already been filled in.
	    		  ImageData imageData = _Images.Get();
	    		  // This is the slot's own 65536-byte array, not a copy. Only the first size bytes
	    		  // are the frame, and a later Set can write into it once the slot is reused.
	    		  data.argValue = imageData.getData();
	    		  size.argValue =imageData.getDataSize();
	    		  _GetPending = false;
	    		  _PendingCounter = 0;
	    	   }
	      	    
	     }

	
	
		/**
		 * Header is four 8-byte doubles and three 2-byte shorts, 38 bytes in all; the image follows
		 * the header.
		 */
		private void Unmarshal(byte[] xml, int size)
	    {
	     
	       // Packets of 260 bytes or fewer are rejected, as is a size beyond the array. For a size
	       // of 1000, the image is the 962 bytes that start at offset 38.
	       if (size <= 260 || size > xml.length)
	          throw new ExceptionInvalidParameter();

	       RefObject<Integer> offset = new RefObject<Integer>(0);
		   double hZ = UnmarshalDouble(xml, offset);
	       double v = UnmarshalDouble(xml,offset);
	       double niHz = UnmarshalDouble(xml, offset);
	       double niV = UnmarshalDouble(xml, offset);
	       short cx = UnmarshalShort(xml, offset);
	       short cy = UnmarshalShort(xml, offset);
	       short o = UnmarshalShort(xml, offset);
	       // offset.argValue is 38 here after the seven reads.
	       Set(hZ, v, niHz, niV, cx, cy, o, xml, offset.argValue, size - offset.argValue);
	      
	    }

	      
		/**
		 * Always advances offset by 8, even when conversion fails and 0 is returned.
		 */
		private double UnmarshalDouble(byte[] inArray, RefObject<Integer> offset)
		{
			byte[] destinationArray = new byte[8];
			// Cannot run past the array: Unmarshal has already required more than 260 valid bytes,
			// and the header needs only 38.
			System.arraycopy(inArray, offset.argValue, destinationArray, 0, 8);
			offset.argValue = offset.argValue + 8;
			try
			{
				BitConverter  bitConverter = new BitConverter();
				return  bitConverter.toDouble(destinationArray, 0);

			}
			catch(Exception e)
			{
				return 0;

			}

		}

		/**
		 * Always advances offset by 2; a conversion failure yields 0.
		 */
		private short UnmarshalShort(byte[] inArray, RefObject<Integer> offset)
		{
			byte[] destinationArray = new byte[2];
			System.arraycopy(inArray, offset.argValue, destinationArray, 0, 2);
			offset.argValue = offset.argValue + 2;
			try
			{
				return BitConverter.toInt16(destinationArray, 0);
			}
			catch(Exception e)
			{
			  return 0;
			}
		}

	    private void InitImageBuffers(int number, int writeTimeout)
	    {
	    	// Each slot holds 65536 bytes, the largest payload Set accepts.
	    	_Images = new RingBuf<ImageData>(number,writeTimeout,new ImageData(65536));
	    	// RingBuf starts with an empty list, so its slots must be added here before Put, Get
	    	// or NextWritable index into it.
	    	for(int i=0; i< number; i++)
	    	{
	    		_Images.addItem(new ImageData(65536));
	    	}
	    	
	      
	    }


	    private void NotifyWhenGetNotPending()
	    {
	      if (!_GetPending)
	      {
	    	  
	    	  _GetPending = true;
		   // Runs inside Set's synchronized block, so the handler is called while this object's
		   // monitor is held. A Get from the same thread re-enters the monitor, but Get calls from
		   // other threads wait until the handler returns.
		   Notify();
	      }
	      _PendingCounter++;
	    }



        private void Notify()
        {
    	   if(LiveImageChanged != null)
    	   {
    		 LiveImageChanged.OnLiveImageReceived(this, _Direction.Clone());  
    	   }
        }




	    private void Set(double hZ, double v, double niHz, double niV, short cx, short cy, short o, byte[] jpegData, int offset, int size)
	    {
	    	_Direction.setHz(hZ);
	    	_Direction.setV(v);
	    	_Direction.setNiHz(niHz);
	    	_Direction.setNiV(niV);
            _Crosshair.setX(cx);
            _Crosshair.setY(cy);
	    	_Orientation = o;
	    	// Writes straight into the slot at the ring's write index, so no array is allocated
	    	// per frame.
	    	ImageData image = _Images.NextWritable();
	    	// The payload must fit the 65536-byte slot and lie within the packet. If this throws,
	    	// the header fields above have already been updated.
	    	if (size < 0 || size > image.getData().length || offset + size > jpegData.length)
	    		throw new ExceptionInvalidParameter();
	    	System.arraycopy(jpegData,offset, image.getData(),0,size);
	    	image.setDataSize(size);
	    	// If both slots already hold unread frames, Put does not advance, so the slot just
	    	// written, which holds the oldest unread frame, is replaced in place.
	    	_Images.Put(image);
	    	NotifyWhenGetNotPending();
	    }

	    
	      private void Dispose(boolean disposing)
	      {
	      if (!_Disposed)
	      {
	            _Disposed = true;
	      }
	     }


	      private static class ImageData
	      {
	          private byte[] _Data;
	          /**
	           * Number of leading bytes of _Data that hold the current frame; 0 until the slot is
	           * first written.
	           */
	          private int _ValidDataSize;
			
			
			public final byte[] getData() {
					return _Data;
				}
			public final void setData(byte[] value) {
					_Data = value;
				}
			
			
			public final int getDataSize() {
					return _ValidDataSize;
				}
			public final void setDataSize(int value) {
					_ValidDataSize = value;
			}
			
			public ImageData(int size) 
			{
				_Data= new byte[size];
				_ValidDataSize = 0;
			}
			
	      }
        
}
