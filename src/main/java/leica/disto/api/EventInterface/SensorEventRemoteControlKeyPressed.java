package leica.disto.api.EventInterface;

import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.ERemoteControlKeyAction;
import leica.disto.api.HardwareInterface.RemoteControlKey;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Event raised when a key of the remote control is pressed.
 */
public class SensorEventRemoteControlKeyPressed extends SensorEvent {
	/**
	 * Gets/Sets the pressed key.
	 */
	private RemoteControlKey _Key;

	public final RemoteControlKey getKey() {
		return _Key;
	}

	/**
	 * Gets/Sets the action of the pressed key.
	 */
	private ERemoteControlKeyAction _Action = ERemoteControlKeyAction.values()[0];

	public final ERemoteControlKeyAction getAction() {
		return _Action;
	}

	/**
	 * Constructor.
	 */
	public SensorEventRemoteControlKeyPressed(RemoteControlKey key, ERemoteControlKeyAction action) {
		// The second argument is passed as 0 and the state as Undefined, because a key press
		// carries no sensor state of its own.
		super(EEvent.RemoteControlKeyPressed, 0, SensorState.Undefined);
		_Key = key;
		_Action = action;
	}
}
