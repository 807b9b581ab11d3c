/*
 * Lists the kinds of token the lexer emits. The numeric value is the ordinal, so reordering the
 * constants changes it, and forValue throws ArrayIndexOutOfBoundsException for a value outside the
 * range 0 to 7.
 */
package leica.disto.api.CommandInterface;

public enum ETokenKind
{	cmd,
	ok,
	error,
	trm,
	real,
	str,
	integer,
	sep;

	public int getValue()
{
	return this.ordinal();
}

	public static ETokenKind forValue(int value)
{
	return values()[value];
}
}
