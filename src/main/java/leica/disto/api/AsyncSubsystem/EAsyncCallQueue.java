/*
 * Priority levels for command queues, mapped to and from ordinals; QueueLastItem's ordinal, 3,
 * equals the number of real levels.
 */
package leica.disto.api.AsyncSubsystem;

public enum EAsyncCallQueue {
	QueueHigh,
	QueueAboveNormal,
	QueueNormal,

	QueueLastItem;

	public int getValue() {
		return this.ordinal();
	}

	public static EAsyncCallQueue forValue(int value) {
		return values()[value];
	}
}
