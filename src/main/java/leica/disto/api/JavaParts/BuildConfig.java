package leica.disto.api.JavaParts;

public class BuildConfig
{
	public static boolean DEBUG = true;
}
