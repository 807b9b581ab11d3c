/*
 * Passes text and flags straight to android.util.Base64.decode.
 */
package leica.disto.api.JavaParts;

/**
 * Decodes Base64 text through android.util.Base64.
 */
public class Base64
{
	public static byte[] decode(String str, int flags)
	{
		return android.util.Base64.decode(str, flags);
	}
}
