/*
 * Reasons a worker thread can wake, converted to and from ordinals; forValue throws
 * ArrayIndexOutOfBoundsException for any number outside 0 to 6.
 */
package leica.disto.api.AsyncSubsystem;

public enum EAsyncThreadWakeUpReason {
	WakeUpTerminateThread,
	WakeUpCommandNormal,
	WakeUpCommandAboveNormal,
	WakeUpCommandHigh,
	WakeUpImplEvent,
	WakeUpTimeout,

	WakeUpLastItem;

	public int getValue() {
		return this.ordinal();
	}

	public static EAsyncThreadWakeUpReason forValue(int value) {
		return values()[value];
	}
}
