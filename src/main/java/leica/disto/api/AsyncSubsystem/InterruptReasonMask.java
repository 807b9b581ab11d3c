/*
 * Bit flags that choose what may interrupt a wait; they combine with bitwise OR, and the default
 * mask 0x43 covers both command priorities and all actions.
 */
package leica.disto.api.AsyncSubsystem;

public class InterruptReasonMask {

	public static final int WakeMaskCommandAboveNormal = 0x00000001;
	public static final int WakeMaskCommandHigh = 0x00000002;
	public static final int WakeMaskActionsOne = 0x00000020;
	public static final int WakeMaskActionsAll = 0x00000040;
	public static final int WakeMaskDefault = WakeMaskCommandAboveNormal
	| WakeMaskCommandHigh | WakeMaskActionsAll;
}
