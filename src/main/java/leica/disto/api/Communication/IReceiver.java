package leica.disto.api.Communication;

import java.net.Socket;
import java.util.ArrayList;

import leica.disto.api.AsyncSubsystem.SyncObjectTyped;

import tangible.RefObject;

/**
 * This is the interface to receive a messsage on a given connection.   
 * The receiver can support blocking and overlapped operations to retrieve the messages.
 */
public interface IReceiver
{
	/**
	 * Returns a typed sync object that yields the received message.
	 */
	public SyncObjectTyped<Message> AsncReceiveMsg ();
	public Message ReceiveMsg();
	public boolean OnDataReceived(IListener connectionManger, Object tmp);
	public Message[] ReceiveMsgs();
	public void Abort();
	public byte [] Receive(Socket socket);
	/**
	 * Received chunks are handed back through the reference argument.
	 */
	public void Receive(Socket socket, RefObject<ArrayList<byte[]>> buffer);
	/**
	 * Builds a message from length bytes of the buffer, starting at offset.
	 */
	public Message Unmarshal(byte[] buffer, int length, int offset);
}
