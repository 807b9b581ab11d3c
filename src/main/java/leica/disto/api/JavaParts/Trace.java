/*
 * Writes trace messages to Android's debug log under the DISTOAPI tag.
 */
package leica.disto.api.JavaParts;

import android.util.Log;

public class Trace
{
	public static void WriteLine(String message)
	{
		Log.d("DISTOAPI", message);
	}
}
