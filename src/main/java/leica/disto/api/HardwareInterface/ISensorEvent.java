package leica.disto.api.HardwareInterface;

/**
* Event notification with additional error data information of an instrument.
*/
public interface ISensorEvent
{
	/**
	* Get the type of event.
	*/
	EEvent getEventType();

	/**
	* Get error state.
	*/
	boolean IsError();

	/**
	* Get error code.
	*/
	int getErrorCode();
}
