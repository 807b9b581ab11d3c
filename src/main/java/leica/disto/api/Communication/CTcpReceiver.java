package leica.disto.api.Communication;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.Logging.ILog;

import tangible.RefObject;

/**
 * Turns '\r'-terminated byte frames into Message instances, either by direct reads on the named
 * connection or through the listener's data callback.
 */
public class CTcpReceiver implements IReceiver, DataRecvHandler {

	// default buffer size is 512 bytes
	private int _BufferSize = Constants.RECV_BUFFER_SIZE;

	public final int getBufferSize() {
		return _BufferSize;
	}

	public final void setBufferSize(int value) {
		_BufferSize = value;
		// Replaces the buffer immediately; the value must be positive so that reads can return
		// data.
		_Buffer = new byte[_BufferSize];
	}

	private boolean _Disposed = false;

	private ILog _Logger;
	private String _ConnectionName;
	private byte[] _Buffer;
	private boolean _IsServer;

	// event handling thingies
	private Message _MessagePending;
	private SyncObjectTyped<Message> _SyncObjPending;
	private MessageReceivedHandler _MessageReceivedEvent;
	public MessageReceivedHandler MessageReceived;

	private IConnectionManager _ConnectionManager;

	/**
	 * Common initialization of a new CTcpReceiver.
	 * @param logger the logger instance to use
	 * @param channelName the name of the connection channel
	 */
	private CTcpReceiver(ILog logger, String channelName) {

		_Logger = logger;
		_ConnectionName = channelName;
		_Buffer = new byte[_BufferSize];
	}

	/**
	 * Create a new CTcpReceiver on top of a TCP connecter.
	 * @param logger the logger instance to use
	 * @param channelName the name of the connection channel on the connector
	 * @param c the TCP connector instance to receive data from
	 */
	public CTcpReceiver(ILog logger, String channelName, CConnector c) {
		this(logger, channelName);

		this._IsServer = false;
		this._ConnectionManager = c;
	}

	/**
	 * Create a new CTcpReceiver on top of a TCP listener.
	 * @param logger the logger instance to use
	 * @param channelName the name of the connection channel on the listener
	 * @param l the TCP listener instance to receive data from
	 */
	public CTcpReceiver(ILog logger, String channelName, CTcpListener l) {
		this(logger, channelName);

		this._IsServer = true;

		this._ConnectionManager = l;
		l.DataRecv = this;
	}

	/**
	 * Dispose the CTcpReceiver.
	 */
	public final void Dispose() {
		Dispose(true);
	}

	/**
	 * Receive the first frame (up to the terminator) from the socket.
	 * @param s the socket to receive from
	 * @return the bytes of the first frame received
	 */
	@Override
	public byte[] Receive(Socket s) {

		// Zero fill so that a '\r' left over from an earlier read cannot be taken as the
		// terminator, since GetFrameSize scans the whole buffer.
		for (int i = 0; i < _Buffer.length; i++) {
			_Buffer[i] = (byte) 0;
		}

		int bytesReceived = 0;
		try {
			// read returns -1 at end of stream; bytesReceived then stays below any frame size.
			bytesReceived = s.getInputStream().read(_Buffer);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// The frame size excludes the terminator. For "AB\rCD" (5 bytes) frameSize is 2, and the
		// two bytes after '\r' are discarded.
		int frameSize = GetFrameSize(_Buffer, 0, '\r');
		frameSize = Math.min(frameSize, Math.max(bytesReceived, 0));

		if ((frameSize + 1) < bytesReceived) {
			// more bytes received after the first terminator
			_Logger.Warn("terminator found before the end of the received datagram - discarding received data after the terminator");
			_Logger.Warn(String
					.format("bufferLength=%1$s bytesReceived=%2$s frameSize=%3$s - discarded %4$s bytes", _Buffer.length, bytesReceived, frameSize, (bytesReceived - frameSize - 1)));
		} else if (frameSize >= bytesReceived) {
			// no terminator was found - buffer too small?
			_Logger.Warn("no terminator found - receive buffer may be too small");
			_Logger.Warn(String.format("bufferLength=%1$s bytesReceived=%2$s", _Buffer.length, bytesReceived));
		}

		byte[] frame = new byte[frameSize];
		System.arraycopy(_Buffer, 0, frame, 0, frame.length);

		return frame;
	}

	/**
	 * Receive frames from the socket until the last received frame is
	 * terminated.
	 * @param s the socket to receive from
	 * @param frames the list of frames received
	 */
	@Override
	public final void Receive(Socket s, RefObject<ArrayList<byte[]>> frames) {
		long start = System.currentTimeMillis();

		frames.argValue = new ArrayList<byte[]>();

		boolean startNewFrame = true;
		// The first read always starts new frames, so the list is non-empty before
		// AppendToLastFrame is used.
		boolean stop = ReceiveFromSocket(s, frames.argValue, startNewFrame);

		// further reads continue the last, unterminated frame
		startNewFrame = false;
		while (!stop) {
			stop = ReceiveFromSocket(s, frames.argValue, startNewFrame);
		}

		long duration = (System.currentTimeMillis() - start);
		System.out.println("Event received. Duration in ms:" + duration);
	}

	/**
	 * Receive all the frames from the given socket
	 * @param s the socket to receive frames from
	 * @param currentFrames the list to append the newly received frames to
	 * @param startNewFrame if true the received bytes introduce new frames,
	 *        otherwise they need to be appended to the last frame in the list
	 * @return true, if the received frames have all been received
	 */
	private boolean ReceiveFromSocket(Socket s, ArrayList<byte[]> currentFrames, boolean startNewFrame) {
		for (int i = 0; i < _Buffer.length; i++) {
			_Buffer[i] = (byte) 0;
		}

		int bytesReceived = 0;
		try {
			bytesReceived = s.getInputStream().read(_Buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int bytesPacked = 0;
		int frameSize = 0;
		boolean hasTerminator = true;

		while (bytesReceived > bytesPacked) {

			frameSize = GetFrameSize(_Buffer, bytesPacked, '\r');

			// A scan reaching the end returns the buffer length minus bytesPacked, so this is true
			// whenever no '\r' was found among the remaining received bytes.
			if (bytesPacked + frameSize >= bytesReceived) {
				// we have reached the end but no terminator was found
				// we have to put the leftover bytes in the list (as a new
				// frame)
				hasTerminator = false;
				frameSize = bytesReceived - bytesPacked;
			}

			// the byteArray can always span the remaining number of bytes
			// fetched
			byte[] frame = new byte[frameSize];
			System.arraycopy(_Buffer, bytesPacked, frame, 0, frame.length);

			// check whether a new frame must be started or if the bytes must be
			// added to the last frame in the list
			if (startNewFrame) {
				currentFrames.add(frame);
			} else {
				AppendToLastFrame(frame, currentFrames);
				startNewFrame = true;
			}

			// Adds 1 to skip the terminator. For "A\rBC\r": first 1+1 = 2, then 2+1 = 5, which
			// equals bytesReceived.
			bytesPacked += (frameSize + (hasTerminator ? 1 : 0));
		}

		if (bytesPacked < bytesReceived) {
			// more bytes received after the last terminator
			_Logger.Warn("terminator found before the end of the received datagram(s) - discarding received data after the terminator");
			_Logger.Warn(String
					.format("bufferLength=%1$s bytesReceived=%2$s bytesPacked=%3$s - discarded %4$s bytes", _Buffer.length, bytesReceived, bytesPacked, (bytesReceived - bytesPacked)));
		}

		return hasTerminator;
	}

	/**
	 * Append a frame to the last frame in the given list
	 * @param frame the frame to append
	 * @param currentFrames the list of frames
	 */
	private void AppendToLastFrame(byte[] frame, ArrayList<byte[]> currentFrames) {
		// Requires at least one frame in the list.
		byte[] lastFrame = currentFrames.get(currentFrames.size() - 1);
		byte[] newFrame = new byte[lastFrame.length + frame.length];
		System.arraycopy(lastFrame, 0, newFrame, 0, lastFrame.length);
		System.arraycopy(frame, 0, newFrame, lastFrame.length, frame.length);
		currentFrames.set(currentFrames.size() - 1, newFrame);
	}

	/**
	 * Receive a Message from the socket associated with this instance of the
	 * receiver.
	 * @return the Message received
	 */
	@Override
	public final Message ReceiveMsg() {
		Message received = null;
		try {
			Socket s = (Socket) _ConnectionManager.GetConnection(_ConnectionName);

			byte[] msg = Receive(s);
			received = Unmarshal(msg, 0, msg.length);
			_Logger.Info(String.format("sync recv[%1$s]: %2$s", received.getChannelName(), received.getPayload()));
		} finally {
			_ConnectionManager.ReleaseConnection(_ConnectionName);
		}

		return received;
	}

	/**
	 * Receive bytes from the socket associated with this instance of the
	 * receiver.
	 * @return an array of Messages that were received
	 */
	@Override
	public final Message[] ReceiveMsgs() {
		RefObject<ArrayList<byte[]>> frames = new RefObject<ArrayList<byte[]>>(null);
		Socket s = (Socket) _ConnectionManager.GetConnection(_ConnectionName);

		Receive(s, frames);

		Message[] received = new Message[frames.argValue.size()];

		for (int i = 0; i < frames.argValue.size(); i++) {
			received[i] = Unmarshal(frames.argValue.get(i), 0, frames.argValue.get(i).length);
			_Logger.Info(String.format("sync recv[%1$s]: %2$s", received[i].getChannelName(), received[i].getPayload()));
		}

		return received;
	}

	/**
	 * Asynchronously receive a Message on the connection channel specified for
	 * this receiver instance.
	 * @return the Synchronization instance that can be used to obtain the
	 *         received Message
	 */
	@Override
	public final SyncObjectTyped<Message> AsncReceiveMsg() {
		SyncObjectTyped<Message> syncObj = new SyncObjectTyped<Message>(false);

		// _cbReceive locks the same monitor; Java monitors are reentrant, so the nested call does
		// not block.
		synchronized (this) {
			try {
				_SyncObjPending = syncObj;
				// The payload starts empty and grows across reads until a '\r' is seen.
				_MessagePending = new Message("", _ConnectionName);

				Socket s = (Socket) _ConnectionManager.GetConnection(_ConnectionName);

				// clear the buffer
				for (int i = 0; i < _Buffer.length; i++) {
					_Buffer[i] = (byte) 0;
				}

				_Logger.Debug("TRYING TO FETCH BYTES: " + s.getInputStream().available() + " BUFFER: " + _Buffer.length);
				int bytesFetched = s.getInputStream().read(_Buffer);
				_Logger.Debug("FETCHED BYTES: " + bytesFetched);
				_cbReceive(bytesFetched);

			} catch (IOException ex) {
				_Logger.Error("AsncReceiveMsg failed!", new RuntimeException(ex));
				_CompleteAsncReceiveMsg(new RuntimeException(ex));
			}
		}

		return syncObj;
	}

	/**
	 * Abort the pending asynchronous receive operation.
	 */
	@Override
	public final void Abort() {
		synchronized (this) {
			if (_SyncObjPending != null) {
				CompleteAsncReceiveMsg(false);
				_Logger.Warn("tcp receiver aborted before callback completed");
			} else {
				_Logger.Warn("tcp receiver aborted after callback completed");
			}
		}
	}

	/**
	 * Unmarshals the byte-array in the range from offset till count into a
	 * Message.
	 * @param msg the array of bytes contained in the message
	 * @param startIndex the start index of the range
	 * @param numBytes the amount of bytes from the startIndex onwards to take
	 * @return the Message instance
	 */
	@Override
	public final Message Unmarshal(byte[] msg, int startIndex, int numBytes) {

		String payload = new String(msg, startIndex, numBytes);

		return new Message(payload, _ConnectionName);
	}

	/**
	 * Process the bytes received for the pending asynchronous receive
	 * operation.
	 * @param nbytesRcvd the number of bytes received at the socket
	 */
	private void _cbReceive(int nbytesRcvd) {
		synchronized (this) {

			if (_SyncObjPending == null) {
				return;
			}

			try {
				Socket s = (Socket) _ConnectionManager.GetConnection(_ConnectionName);
				if (nbytesRcvd > 0) {
					// The index excludes the terminator; a value of nbytesRcvd means no '\r' was
					// found in this read.
					int index = GetIndex(_Buffer, nbytesRcvd, '\r');
					Message payload = Unmarshal(_Buffer, 0, index);
					_MessagePending.setPayload(_MessagePending.getPayload() + payload.getPayload());

					_Logger.Debug(String.format("async recv %1$s bytes", nbytesRcvd));
					if (index < nbytesRcvd) {
						_Logger.Debug(String.format("async recv total of %1$s bytes (finished)", _MessagePending.getPayload().length()));
						_Logger.Info(String.format("async recv[%1$s]: %2$s", _MessagePending.getChannelName(), _MessagePending.getPayload()));
						CompleteAsncReceiveMsg(true);
					} else {
						// more data to receive
						// yes by recursive processing
						int fetched = s.getInputStream().read(_Buffer);
						// Each read without a terminator adds one level of recursion.
						_cbReceive(fetched);
					}
				} else {
					// no more data - operation complete
					CompleteAsncReceiveMsg(true);
				}
			} catch (RuntimeException ex) {
				_Logger.Error("error in _cbReceive callback!", ex);
				_CompleteAsncReceiveMsg(ex);
			} catch (IOException e) {
				e.printStackTrace();
				_CompleteAsncReceiveMsg(new RuntimeException(e));
			}
		}
	}

	/**
	 * Get the first index of a given character in the given array. If it is not
	 * within the first length indexes, return the length.
	 * @param b the array in which to look for the character
	 * @param length the length to look up to
	 * @param toFind the character to find
	 * @return the first index of a given character, if it is not within the
	 *         first length indexes, return the length.
	 */
	private int GetIndex(byte[] b, int length, char toFind) {
		int index = 0;

		// Bounded by both length and the array size, so a length beyond the array cannot overrun
		// it.
		while (index < length && index < b.length && b[index] != toFind) {
			index++;
		}

		return index;
	}

	/**
	 * Get the size of the first frame in the array of bytes. The frame starts
	 * at startIndex. If there is no char in the array that matches the given
	 * terminator, we consider that the end of the array is the end of the frame
	 * @param b the array in which to look for the beginning of the frame.
	 * @param startIndex the index from which to look for the length of the
	 *        frame
	 * @param terminator the terminating sign/char
	 * @return the size of the frame
	 */
	private int GetFrameSize(byte[] b, int startIndex, char terminator) {
		int index = startIndex;
		boolean isTerminator = false;

		while (index < b.length && !isTerminator) {
			// Stops on the terminator without counting it; with no terminator the index reaches
			// b.length.
			isTerminator = ((char) b[index] == terminator) ? true : false;
			if (!isTerminator) {
				index++;
			}
		}

		return index - startIndex;
	}

	/**
	 * Signal the completion of an asynchronous message receipt.
	 * @param success true, if the message was received successfully
	 */
	private void CompleteAsncReceiveMsg(boolean success) {
		// For the listener, ReleaseConnection does nothing.
		_ConnectionManager.ReleaseConnection(_ConnectionName);

		if (_SyncObjPending != null) {
			// signal completion to the consumer
			_SyncObjPending.SignalCompletion(_MessagePending);
		}
		if (success) {
			// notify message received
			if (_MessageReceivedEvent != null) {
				_MessageReceivedEvent.OnMessageReceived(this, _MessagePending);
			}
		}
		_MessagePending = null;
		_SyncObjPending = null;
	}

	/**
	 * Signal the completion of an asynchronous message receipt.
	 * @param ex the exception occurring while reading from the socket
	 */
	private void _CompleteAsncReceiveMsg(RuntimeException ex) {
		_ConnectionManager.ReleaseConnection(_ConnectionName);

		if (_SyncObjPending != null) {
			_SyncObjPending.AttachException(ex);
		}

		_MessagePending = null;
		_SyncObjPending = null;
	}

	/**
	 * Callback implementation handling the OnDataRecv event from the listener
	 * socket to which a connection exists for this receiver.
	 * @param sender the listener instance receiving messages
	 * @param connection the socket connection establish with the sender for
	 *        which to process newly received content
	 * @return true, in order to continue listening for new messages, false to
	 *         stop.
	 */
	@Override
	public final boolean OnDataReceived(IListener sender, Object connection) {
		if (MessageReceived != null) {
			Socket socket = (Socket) connection;
			byte[] bytes = Receive(socket);

			// Receive already stops at the first '\r'; GetIndex returns the full length here
			// unless the frame contains another '\r'.
			Message msg = Unmarshal(bytes, 0, GetIndex(bytes, bytes.length, '\r'));
			MessageReceived.OnMessageReceived(sender, msg);
		}
		// Always true, whatever was received.
		return true;
	}

	/**
	 * Disposes the CTcpReceiver.
	 * @param disposing if true dispose of native and managed resources, dispose
	 *        only of native resources otherwise.
	 */
	private void Dispose(boolean disposing) {
		if (!_Disposed) {
			if (disposing) {
				if (_IsServer) {
					// reset the data receive handler to stop handling messages
					((CTcpListener) _ConnectionManager).DataRecv = null;
				}
			}
			_Disposed = true;
		}
	}
}
