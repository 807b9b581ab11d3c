/*
 * Callback given the sending channel, a datagram buffer and its valid length.
 */
package leica.disto.api.SystemInterface;

/** 
 * データグラムを受け取った時に呼び出すデリゲート.
 */
public  interface DatagramReceivedHandler
{
       public void  invoke(CUdpSender chan, byte[] datagram, int size);
}
