package leica.disto.api.EventInterface;

import leica.disto.api.AsyncSubsystem.ExceptionInvalidParameter;
import leica.disto.api.HardwareInterface.EEvent;
import leica.disto.api.HardwareInterface.ESystemError;
import leica.disto.api.HardwareInterface.ESystemWarning;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Event raised when a system error or warning bit is set or reset.
 */
public class SensorEventSystemMessage extends SensorEvent {
	/**
	 * Indicates if a error or warning was received.
	 */
	private ESystemMessage _MessageType = ESystemMessage.values()[0];

	public final ESystemMessage getMessageType() {
		return _MessageType;
	}

	/**
	 * Contains the set or reset bit.
	 */
	private int _BitNumber;

	public final int getBitNumber() {
		return _BitNumber;
	}

	/**
	 * If true the bit is set otherwise it is reset.
	 */
	private boolean _MessageSet;

	public final boolean getMessageSet() {
		return _MessageSet;
	}

	/**
	 * Constructor.
	 */
	public SensorEventSystemMessage(ESystemMessage messageType, int bitNumber, boolean messageSet) {
		this(messageType, bitNumber, messageSet, SensorState.Undefined);
	}

	/**
	 * Constructor.
	 */
	public SensorEventSystemMessage(ESystemMessage messageType, int bitNumber, boolean messageSet, SensorState sensorState) {
		super(EEvent.SystemMessage, 0, sensorState);
		_MessageType = messageType;
		_BitNumber = bitNumber;
		_MessageSet = messageSet;
	}

	/**
	 * Gets a System error.
	 */
	public final ESystemError GetSystemError() {
		// Only Warning is rejected here, so any other message type still resolves to an error
		// flag.
		if (_MessageType == ESystemMessage.Warning) {
			throw new ExceptionInvalidParameter();
		}
		// The bit number becomes a flag value, so bit 3 gives 1 << 3 = 8. Only bits 0 to 31 give
		// distinct values, because Java masks the shift count to five bits.
		return ESystemError.forValue(1 << _BitNumber);
	}

	/**
	 * Gets a System warning.
	 */
	public final ESystemWarning GetSystemWarning() {
		// Only Error is rejected here, so any other message type still resolves to a warning flag.
		if (_MessageType == ESystemMessage.Error) {
			throw new ExceptionInvalidParameter();
		}
		return ESystemWarning.forValue(1 << _BitNumber);
	}
}
