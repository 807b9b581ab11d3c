package leica.disto.api.SystemInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Date;

import leica.disto.api.AsyncSubsystem.ExceptionTimeout;
import leica.disto.api.AsyncSubsystem.SyncObjArray;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.AsyncSubsystem.ThreadWork;
import leica.disto.api.HardwareInterface.ILiveImage;
import leica.disto.api.JavaParts.ManualResetEvent;
import leica.disto.api.Logging.ILog;

import tangible.RefObject;

/** 
 Implements a threaded UDP client that polls live image data.
*/
public class CUdpSender extends ThreadWork 
{

    /**
     * Guards _Sock, _SyncObj and _BytesReceived, which are shared between the polling thread,
     * OnDataRecv and Terminate.
     */
    private final Object _Lock = new Object();

    /**
    Callback, to be called when a UDP datagram is received.
    */
    public DatagramReceivedHandler DatagramReceived;

    /**
    Callback, to be called when a UDP recv operation fails.
    */
    public ErrorHandler RecvFailed;

    /**
    Callback, to be called if this thread terminates unexpectedly.
    */
    public ErrorHandler UnexpectedTerminate;

    /**
    Holds the number of bytes received with the last UDP packet.
    */
    private int _BytesReceived;

    /**
     * Completion object shared with OnDataRecv; setting it to null marks that nobody is waiting
     * any more, so OnDataRecv must not signal it.
     */
    private SyncObject _SyncObj;

    /** 
    The time in milliseconds the thread idles before next UDP packet is requested from the server.
    */
    private int _TimeIdleMs = 1;

    /**
    Holds the logging interface.
    */
    private ILog _Logger;

    /**
    Holds the live image which is accessed creating a thread-safe implementation of the UDP protocol.
    */
    private ILiveImage _ObservedImage;

    /**
    The time in milliseconds in between two consecutive snap-shot images.
    */
    private int _PeriodMs;

    /**
    The default timeout in milliseconds after which the client assumes that the UDP image snapshot failed.
    */
    private int _DefaultTimeoutMs;

    /**
    Holds the current timeout after which the client assumes a failed snap-shot; it grows with the number of lost packets.
    */
    private int _TimeoutMs;

    /**
    Holds the remote UDP port to which image requests are sent.
    */
    private int _remotePort;

    /**
    Holds the remote end-point used for datagram communication.
    */
    private java.net.InetAddress _RemoteEP;

    /**
    Holds the UDP socket used for communication.
    */
    private java.net.DatagramSocket _Sock;

    /**
    Holds the buffer for receiving image data.
    */
    private byte[] _RecvBuffer;

    /**
    Constructor.
    */
    public CUdpSender(String threadName, ILog logger, ILiveImage observedImage, String remoteEndPoint, int remotePort, int periodMs, int defaultTimeoutMs) 
    {
    super(threadName);
        _Logger = logger;
        _ObservedImage = observedImage;
        _PeriodMs = periodMs;
        _DefaultTimeoutMs = defaultTimeoutMs;
        // The timeout starts at the default and is only raised by run after consecutive timeouts.
        _TimeoutMs = _DefaultTimeoutMs;

        this._remotePort = remotePort;
		try {
			// If a host name cannot be resolved, the exception is only printed, and the address or
			// socket stays null.
			_RemoteEP = InetAddress.getByName(remoteEndPoint);
			_Sock = CreateUdpSocket(InetAddress.getByName("localhost"), 0);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
        // 65536 bytes is at least the largest possible UDP payload, so a single receive never
        // truncates a datagram.
        _RecvBuffer = new byte[65536];
    }

    /**
    Terminates this thread.
    */
    @Override
    public void Terminate()
    {
        _Logger.Info("UdpSender being terminated ...");
        // The base termination is requested before the socket is closed, so a thread unblocked by
        // the close sees the termination event.
        super.Terminate();
        synchronized (_Lock)
        {
            try
            {
                DisposeSocket(_Sock);
            }
            catch (RuntimeException e)
            {
                _Logger.Error("UdpSender failed to close socket in UdpSender.Terminate!", e);
            }
        }
        _Logger.Info("... UdpSender terminated");
    }

    /**
    Core of the UDP communication routine.
    @return True if the thread is to be terminated.
    */
    private boolean RequestDatagram(RefObject<RuntimeException> timeout)
    {
        timeout.argValue = null;
        new Date();
        long timeStampSend = System.currentTimeMillis();
        boolean retVal = false;
        try
        {
            _SyncSendImageRequest();
        }
        catch (RuntimeException e)
        {
            _Logger.Error("UdpSender failed to send image request", e);
            timeout.argValue = e;
            return retVal;
        }

        SyncObject syncReq = _AsyncRecv();
        SyncObjArray syncObjs = new SyncObjArray();
        syncObjs.add(syncReq);
        try
        {
            // Blocks until the receive completes, the termination event fires, or _TimeoutMs
            // elapses; the last case throws ExceptionTimeout.
            syncObjs.Synchronize(_TerminationEvent, _TimeoutMs);

            // A zero wait only tests the event, so this tells a received datagram apart from a
            // termination request.
            if (! _TerminationEvent.WaitOne(0L))
            {
                // datagram has been received
                NotifyDatagramReceived(_RecvBuffer, _BytesReceived);
                try
                {
                    // An image that cannot be parsed is only logged, so one bad packet does not
                    // stop polling.
                    _ObservedImage.Set(_RecvBuffer, _BytesReceived);
                }
                catch (RuntimeException e)
                {
                    _Logger.Error(String.format("UdpSender failed to unmarshal UDP packet of size=%1$s and assign it to image data", _BytesReceived), e);
                }
            }
            else
            {
                // request to terminate
                _Logger.Debug("UdpSender received terminate event");
                synchronized (_Lock)
                {
                    if (_SyncObj != null)
                    {
                        // send "self" signal to unblock the waiting side
                        _SyncObj.SignalCompletion();
                        // ensure termination of OnDataRecv
                        _SyncObj.Synchronize();
                        _SyncObj = null;
                    }
                    retVal = true;
                }
            }
        }
        catch (ExceptionTimeout to)
        {
            _Logger.Warn("UdpSender async-recv timed out", to);
            NotifyRecvFailed(to);
            CheckException(timeout, syncReq);
            timeout.argValue = to;
        }
        catch (RuntimeException e)
        {
            _Logger.Warn("UdpSender async-recv callback failed", e);
            NotifyRecvFailed(e);
            CheckException(timeout, syncReq);
            timeout.argValue = e;
        }
        finally 
        {
            // The idle time becomes the period minus the time elapsed since the request was sent.
            _SetIdleTime(timeStampSend, System.currentTimeMillis());
        }
        return retVal;
    }

    /**
    Clean up OnDataRecv queue after timeout or failure.
    @param timeout Will be non-null if either a timeout of a failure occurred.
    @param syncUDP The SyncObject which is shared with OnDataRecv.
    */
    private void CheckException(RefObject<RuntimeException> timeout, SyncObject syncUDP)
    {
        synchronized (_Lock)
        {
            if (_SyncObj == null)
            {
                _Logger.Warn("UdpSender async-recv OnDataRecv callback invoked anyway after timeout");
                try
                {
                    syncUDP.Synchronize(10); 
                    timeout.argValue = null;
                }
                catch (RuntimeException e)
                {
                    _Logger.Warn("UdpSender delayed OnDataRecv callback generated exception", e);
                    timeout.argValue = e;
                }
            }
            else
            {
                // protect OnDataRecv from re-invoking _SyncObj.SignalCompletion
                _SyncObj = null;
                timeout.argValue = null;
            }
        }
    }

    /**
    Notifies handlers about an errornous termination of this thread.
    */
    private void NotifyUnexpectedTerminate(RuntimeException e)
    {
        if (UnexpectedTerminate != null)
            UnexpectedTerminate.OnUnexpectedTerminate(this, e);
    }

    /**
    Notifies handlers about a received datagram.
    */
    private void NotifyDatagramReceived(byte[] datagram, int length)
    {
        if (DatagramReceived != null)
            DatagramReceived.invoke(this, datagram, length);
    }

    /**
    Notifies handlers about a failed recv operation.
    */
    private void NotifyRecvFailed(RuntimeException e)
    {
        if (RecvFailed != null)
            RecvFailed.OnUnexpectedTerminate(this, e);
    }

    /**
    Sends an image request over a UDP socket.
    */
    private void _SyncSendImageRequest()
    {
        // The request is this single byte; the server answers each one with one datagram.
        byte[] message = {0x49};
        
		try 
		{
			synchronized (_Lock)
			{
	        	_Sock.send(new DatagramPacket(message, message.length, _RemoteEP, _remotePort));
			}
		}
		catch (IOException e) 
		{
		    // Thrown on, so RequestDatagram reports the failed send instead of awaiting a reply.
		    throw new RuntimeException(e);
		}    
    }

    /**
    Determines the time span to be waited between consecutive UDP polls.
    */
    private void _SetIdleTime(long timeStampSend, long timeStampRcv)
    {
        // The idle time is the period minus (receive minus send) in ms; a negative result is
        // raised to 1 ms by run.
        _TimeIdleMs = _PeriodMs - (int)(timeStampRcv - timeStampSend);
    }

    /**
    Undergoing thread.
    */
    @Override
    public void run()
    {
        _Logger.Info("UdpSender started");

        boolean terminated;
        int errorn = 0;
        do
        {
            // Index 0 means the termination event fired during the idle wait.
            if (ManualResetEvent.WaitAny(new ManualResetEvent[]{_TerminationEvent}, Math.max(_TimeIdleMs, 1)) == 0)
            {
                _Logger.Info("UdpSender thread terminates upon request...");
                terminated = true;
            }
            else
            {
                RefObject<RuntimeException> timeoutRef = new RefObject<RuntimeException>(null);
               
                terminated = RequestDatagram(timeoutRef);
               
                RuntimeException timeout = timeoutRef.argValue;
                // Each timeout increases the timeout linearly, capped at 10 s. With a 500 ms
                // default, the third loss in a row gives 1500 ms.
                if ((timeout != null) && (timeout instanceof ExceptionTimeout))
                {
                    _Logger.Warn("UdpSender did not receive reply packet in a timely fashion!", timeout);
                    // The count logged is the number of losses before this one, because it is
                    // incremented afterwards.
                    _Logger.Warn(String.format("UDP packets lost: %1$s", errorn));
                    errorn++;
                    _TimeoutMs = Math.min(_DefaultTimeoutMs * errorn, 10000);
                }
                else 
                    if (timeout == null)
                    {
                        // Any successful poll resets both the loss count and the timeout.
                        _TimeoutMs = _DefaultTimeoutMs;
                        errorn = 0;
                    }
                    else
                    {
                        // an unexpected error occured
                        terminated = true;
                        _Logger.Error("UdpSender unknown exception caught!", timeout);
                        _Logger.Error("UdpSender terminates due to error!");
                        NotifyUnexpectedTerminate(timeout);
                    }
            }
        }
        while (! terminated);

        _Logger.Info("UdpSender thread exiting");
    }

    /**
    Receives the next image datagram into this class' receive buffer.
    */
    private SyncObject _AsyncRecv()
    {
        // A new completion object for each poll, so a late signal can only reach the object of its
        // own poll.
        SyncObject retVal = new SyncObject(false);
        java.net.InetAddress ip = null;
        
        synchronized (_Lock)
        {
            // Set before the receive, so OnDataRecv signals this poll's object.
            _SyncObj = retVal;
            _BytesReceived = 0;
            try
            {
            	try 
            	{
            		ip = InetAddress.getByName("0.0.0.0");
				} 
            	catch (UnknownHostException e1) 
				{
					e1.printStackTrace();
				}
                RefObject<java.net.InetAddress> refIp = new RefObject<java.net.InetAddress>(ip);
                try 
                {
					DatagramPacket packet = new DatagramPacket(_RecvBuffer, _RecvBuffer.length);
					// The blocking receive runs while _Lock is held, so Terminate and OnDataRecv
					// wait for it to return; it gives up after _TimeoutMs.
					_Sock.setSoTimeout(_TimeoutMs);
					_Sock.receive(packet);
					_BytesReceived = packet.getLength();
					OnDataRecv();
				} 
                catch (IOException e) 
				{
					e.printStackTrace();
				}
                ip = refIp.argValue;
            }
            catch (RuntimeException e)
            {
                _Logger.Error("UDP live image client is unable to receive UDP packet!", e);
                // A runtime failure is attached to the completion object instead of thrown, so it
                // surfaces from Synchronize in RequestDatagram.
                retVal.AttachException(e);
            }
        }
        
        return retVal;
    }

    /**
    Part of _AsyncRecv, will be invoked as soon as data have been received, including error management.
    */
    private void OnDataRecv()
    {

        java.net.InetAddress ip = null;
        
        synchronized (_Lock)
        {
            // A closed socket is marked by a null _Sock, and then nothing is signalled.
            if (_Sock != null)
            {
                if (_SyncObj != null)
                {   // data pending, i.e., _AsyncRecv did not time-out / is no longer waiting for completion
                    try
                    {
                    	try 
                    	{
                    		ip = InetAddress.getByName("0.0.0.0");
        				} 
                    	catch (UnknownHostException e1) 
        				{
        					e1.printStackTrace();
        				}
                        RefObject<java.net.InetAddress> refIp = new RefObject<java.net.InetAddress>(ip);
                        // The datagram is already in _RecvBuffer (_AsyncRecv's receive).
                        _Logger.Debug(String.format("UDP datagram received of size=%1$s from %2$s", _BytesReceived, ip.toString()));
                        _SyncObj.SignalCompletion();
                    }
                    catch (RuntimeException e)
                    {
                        _Logger.Error("UDP live image client failed to receive UDP packet", e);
                        _SyncObj.AttachException(e);
                    }
                    finally 
                    {
                        // Cleared in all cases, so each poll's completion is signalled or failed
                        // at most once.
                        _SyncObj = null;
                    }
                }
            }
        }
    }

    /**
    Creates a socket to which UDP datagrams can be received; only IPv4 addresses are supported.
    */
    private DatagramSocket CreateUdpSocket(java.net.InetAddress localIp, int localPort)
    {
        DatagramSocket retVal = null;
        // Only IPv4 local addresses produce a socket; any other address yields null.
        if (localIp instanceof Inet4Address)
            retVal = BindUdpSocket(localIp, localPort);
        else
            retVal = null;
        return retVal;
    }

    /**
    Creates a socket from an IPv4 end-point that will receive UDP datagrams.
    */
    private DatagramSocket BindUdpSocket(InetAddress localEP, int localPort)
    {
        DatagramSocket sock;
    	try 
        {
        	// The socket is bound to an ephemeral port on the wildcard address, not to localEP;
        	// localEP is only logged.
        	sock = new DatagramSocket();
		} 
        catch (SocketException e) 
		{
			e.printStackTrace();
			sock = null;
		}
        SetRecvBufferSize(sock, 131072);
        _Logger.Info(String.format("UDP new socket bound to: %1$s", localEP.toString()));
        return sock;
    }

    /**
    Disposes an existing socket.
    */
    private void DisposeSocket(DatagramSocket sock)
    {
        // Both connected and unconnected sockets are closed here.
        if (sock != null)
            {
                String addr = String.valueOf(sock.getLocalSocketAddress());
                int errorCode;
                sock.close();
                errorCode = -1;
                _Logger.Info(String.format("UDP closed socket %1$s with error-code %2$s", addr, errorCode));
            }
    }

    /**
    Reports the receive buffer size; the size of the socket's buffer is not changed here.
    @param sock The socket the size of which is to be set.
    @param bufSize The size of the buffer in bytes.
    */
    private void SetRecvBufferSize(DatagramSocket sock, int bufSize)
    {
        _Logger.Debug(String.format("UDP recv buffer size=%1$s", -1));
    }

    @Override
	protected void ThreadMain() {
	}
}
