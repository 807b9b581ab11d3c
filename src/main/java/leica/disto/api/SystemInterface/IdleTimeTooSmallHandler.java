/*
 * Callback given the channel whose idle time was reported as too short.
 */
package leica.disto.api.SystemInterface;

/** 
 * アイドル時間が短すぎる場合に呼び出すデリゲート.
 */
public  interface IdleTimeTooSmallHandler 
{
       public void  invoke( CUdpSender chan);
	
}
