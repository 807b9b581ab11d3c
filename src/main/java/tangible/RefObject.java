/*
 * Lets a called method hand back a replacement value through argValue.
 */
package tangible;

/**
 * Holds a value that a called method may replace, in place of a by-reference argument.
 */
public final class RefObject<T>
{
	public T argValue;

	public RefObject(T refArg)
	{
		argValue = refArg;
	}
}
