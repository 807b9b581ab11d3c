package leica.disto.api.EventInterface;

import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.ISensorEvent;
import leica.disto.api.HardwareInterface.SensorState;

public abstract class SensorEvent
		implements
			ISensorEvent {

	/**
	 * type of event
	 */
	protected EEvent _EventType = EEvent.values()[0];

	/**
	 * implements interface ISensorEvent returns TRUE if these was an error, otherwise FALSE.
	 */
	@Override
	public final boolean IsError() {
		// Any code other than 0 counts as an error, negative codes included.
		return ( _ErrorCode != 0);
	}

	/**
	 * gets the type of event
	 */
	@Override
	public final EEvent getEventType() {
		return _EventType;
	}

	/**
	 * error code for this event.
	 */
	private int _ErrorCode; // 0 = NoError
	/**
	 * error code for this event.
	 */
	@Override
	public final int getErrorCode() {
		return _ErrorCode;
	}

	/**
	 * current sensor state.
	 */
	private SensorState _CurrentState = SensorState.values()[0];
	/**
	 * current sensor state.
	 */
	public final SensorState getCurrentState() {
		return _CurrentState;
	}
	public final void setCurrentState(SensorState value) {
		_CurrentState = value;
	}

	protected SensorEvent(EEvent eventType, int errorCode, SensorState currentState) {
		_EventType = eventType;
		_ErrorCode = errorCode;
		_CurrentState = currentState;
	}
}
