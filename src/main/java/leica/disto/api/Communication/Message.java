/*
 * Holds a message as a payload string plus its channel name, both readable and replaceable after
 * construction.
 */
package leica.disto.api.Communication;

/**
 * A message consisting of a payload and a channel name.
 */
public class Message
{
	private String _Payload;

	public final String getChannelName()
	{
		return _ChannelName;
	}
	public final void setChannelName(String value)
	{
		_ChannelName = value;
	}
	private String _ChannelName;

	public final String getPayload()
	{
		return this._Payload;
	}
	public final void setPayload(String value)
	{
		this._Payload = value;
	}
	/**
	 * Neither argument is checked, so null values are stored as given.
	 */
	public Message(String payload, String channelName)
	{
		this._Payload = payload;
		this._ChannelName = channelName;
	}
	
}
