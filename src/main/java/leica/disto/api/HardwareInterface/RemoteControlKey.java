/*
 * Wraps a raw remote-control key code and tests it against the five named key codes. Those codes
 * are static and are loaded once from SystemSettings.getRemoteControlKeyMapping(), on the first
 * call to any static getter or Is method. Instances only compare their own code against these
 * shared values.
 */
package leica.disto.api.HardwareInterface;

import java.util.Map;

import leica.disto.api.Configuration.SystemSettings;

public class RemoteControlKey
{
	private static int _Up;
	public static int getUp()
	{
		_Init();
		return _Up;
	}

	private static int _Down;
	public static int getDown()
	{
		_Init();
		return _Down;
	}
	private static int _Left;
	public static int getLeft()
	{
		_Init();
		return _Left;
	}
	private static int _Right;
	public static int getRight()
	{
		_Init();
		return _Right;
	}
	private static int _Dist;
	public static int getDist()
	{
		_Init();
		return _Dist;
	}
	/**
	 * Guards the one-time load in _Init; the check and the set are not synchronized.
	 */
	private static boolean _Initialized;
	private int _Code;
	public final int getCode()
	{
		return _Code;
	}

	/**
	 * Each Is method goes through a getter, so the first test of a key triggers the mapping load.
	 */
	public final boolean IsUp()
	{
		return _Code == getUp();
	}

	public final boolean IsDown()
	{
		return _Code == getDown();
	}

	public final boolean IsLeft()
	{
		return _Code == getLeft();
	}

	public final boolean IsRight()
	{
		return _Code == getRight();
	}

	public final boolean IsDist()
	{
		return _Code == getDist();
	}

	public RemoteControlKey(int code)
	{
		_Code = code;
	}

	/**
	 * Copies each mapping entry into the field whose name matches exactly. A name that appears
	 * nowhere in the mapping leaves its code at 0. Any name other than the five throws
	 * UnsupportedOperationException.
	 */
	private static void _Init()
	{
		if (!_Initialized)
		{
			java.util.Iterator<Map.Entry<String, Integer>> remoteControlKeyMappingIterator = SystemSettings.getRemoteControlKeyMapping().entrySet().iterator();
			Map.Entry<String, Integer> keyCodeNamePair;
			while (remoteControlKeyMappingIterator.hasNext())
			{
				keyCodeNamePair = remoteControlKeyMappingIterator.next();
				if (keyCodeNamePair.getKey().equals("Up"))
				{
					_Up = (int)keyCodeNamePair.getValue();
				}
				else if (keyCodeNamePair.getKey().equals("Down"))
				{
					_Down = (int)keyCodeNamePair.getValue();
				}
				else if (keyCodeNamePair.getKey().equals("Left"))
				{
					_Left = (int)keyCodeNamePair.getValue();
				}
				else if (keyCodeNamePair.getKey().equals("Right"))
				{
					_Right = (int)keyCodeNamePair.getValue();
				}
				else if (keyCodeNamePair.getKey().equals("Dist"))
				{
					_Dist = (int)keyCodeNamePair.getValue();
				}
				else
				{
					// something went wrong! unknown key...
					throw new UnsupportedOperationException("unknown key found in key mapping: " + keyCodeNamePair.getKey());
				}
			}
			// The flag is set only after the whole map has been read. If an unknown name throws,
			// the flag stays false and the next getter reloads the map, keeping the values already
			// assigned.
			_Initialized = true;
		}
	}

	/**
	 * Reads the static fields directly, without _Init, so key names appear only after the mapping
	 * has been loaded. Until then every field is 0, and a code of 0 matches Dist first. If codes
	 * coincide, the earliest test wins, in the order Dist, Up, Down, Left, Right.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		if (_Code == _Dist)
		{
			ret = " Dist";
		}
		else if (_Code == _Up)
		{
			ret = " Up";
		}
		else if (_Code == _Down)
		{
			ret = " Down";
		}
		else if (_Code == _Left)
		{
			ret = " Left";
		}
		else if (_Code == _Right)
		{
			ret = " Right";
		}
		return super.toString() + ret;
	}
}
