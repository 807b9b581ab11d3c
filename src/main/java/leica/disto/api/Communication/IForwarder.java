package leica.disto.api.Communication;

import leica.disto.api.AsyncSubsystem.SyncObject;

/** 
 * Interface for class that forwards given Packet and blocks until a SyncObject is signaled.
 */
public interface IForwarder
{
	/**
	 * Returns a SyncObject that is signaled when sending completes.
	 */
	public SyncObject AsyncSendMsg (String ipAddressTo, Message message);
	public void SendMsg (String ipAddressTo, Message message);
	public void Abort ();
	public void Deliver (String ipAddressTo, byte []data);
	/**
	 * Converts a message into the bytes that Deliver sends.
	 */
	public byte [] Marshal (Message message);
}
