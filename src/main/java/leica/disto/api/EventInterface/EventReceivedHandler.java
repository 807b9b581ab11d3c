package leica.disto.api.EventInterface;

import leica.disto.api.HardwareInterface.ISensorEvent;

/**
 * handles sensor events.
 */
public interface EventReceivedHandler {
	/**
	 * Handles the sensor event. The return value specifies if event handling was successful.
	 */

	boolean OnEventReceived(CEventInterpreter evi, ISensorEvent ev);
}
