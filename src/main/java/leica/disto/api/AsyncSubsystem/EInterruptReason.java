/*
 * Outcomes that a wait on action completion can report, convertible to and from ordinals 0 to 3.
 */
package leica.disto.api.AsyncSubsystem;

public enum EInterruptReason {

	ActionsDone,
	CommandAboveNormal,
	CommandHigh,
	Timeout;

	public int getValue() {
		return this.ordinal();
	}

	public static EInterruptReason forValue(int value) {
		return values()[value];
	}
}
