/*
 * Value object the lexer produces and the parser and result builders read. It pairs a token kind
 * with a boxed value and a position, and the caller picks the typed getter that matches the kind.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.HardwareInterface.ECommand;

public class CToken
{

	private ETokenKind _Kind;

	/**
	 * Holds a String for cmd and str tokens, a Character for ok, sep and trm tokens, an Integer
	 * for integer and error tokens, and a Double for real tokens.
	 */
	private Object _Value;

	private int _Position;

	public CToken(ETokenKind tokenKind, Object value, int position)
	{
		_Kind = tokenKind;
		_Value = value;
		_Position = position;
	}

	/**
	 * The typed getters cast the boxed value with no check, so calling one that does not match the
	 * kind throws ClassCastException. GetDoubleValue also takes an integer token: a whole number
	 * such as "20" is lexed as an integer and widened here.
	 */
	public final double GetDoubleValue()
	{
		return ((Number)_Value).doubleValue();
	}

	public final int GetIntValue()
	{
		return (int)_Value;
	}

	public final int GetUInt16Value()
	{
		return (int)_Value;
	}

	public final String GetStringValue()
	{
		// Works for any kind, since it uses String.valueOf; an ok token gives "!".
		return String.valueOf(_Value);
	}

	public final char[] GetCharsValue()
	{
		return (char[])_Value;
	}

	public final char GetCharValue()
	{
		return (char)_Value;
	}

	public final int GetErrorValue()
	{
		return (int)_Value;
	}

	public final ETokenKind getKind()
	{
		return _Kind;
	}

	/**
	 * Returns the position given to the constructor; nothing is computed.
	 */
	public final int getLength()
	{
		return _Position;
	}

	/**
	 * Maps the command name by exact, case-sensitive comparison; any unlisted text, e.g. "GT",
	 * gives ECommand.Invalid instead of throwing.
	 */
	public final ECommand GetCommandValue()
	{
		String tmp = String.valueOf(_Value);

		if (tmp.equals("a"))
		{
			return ECommand.Ping;
		}
		else if (tmp.equals("pin"))
		{
			return ECommand.Pin;
		}
		else if (tmp.equals("puk"))
		{
			return ECommand.Puk;
		}
		else if (tmp.equals("b"))
		{
			return ECommand.PowerOff;
		}
		else if (tmp.equals("get"))
		{
			return ECommand.GetValue;
		}
		else if (tmp.equals("set"))
		{
			return ECommand.SetValue;
		}
		else if (tmp.equals("suc"))
		{
			return ECommand.SaveUserCalibration;
		}
		else if (tmp.equals("ruc"))
		{
			return ECommand.ResetUserCalibration;
		}
		else if (tmp.equals("im"))
		{
			return ECommand.ImageMode;
		}
		else if (tmp.equals("iz"))
		{
			return ECommand.ImageZoom;
		}
		else if (tmp.equals("ib"))
		{
			return ECommand.ImageBrightness;
		}
		else if (tmp.equals("is"))
		{
			return ECommand.ImageSnap;
		}
		else if (tmp.equals("la"))
		{
			return ECommand.LaserMode;
		}
		else if (tmp.equals("lm"))
		{
			return ECommand.LevelMode;
		}
		else if (tmp.equals("mi"))
		{
			return ECommand.MeasureIncline;
		}
		else if (tmp.equals("ma"))
		{
			return ECommand.MeasureAngle;
		}
		else if (tmp.equals("mp"))
		{
			return ECommand.MeasurePolar;
		}
		else if (tmp.equals("pd"))
		{
			return ECommand.PositionDirection;
		}
		else if (tmp.equals("pv"))
		{
			return ECommand.PositionVelocity;
		}
		else if (tmp.equals("pr"))
		{
			return ECommand.PositionRelative;
		}
		else if (tmp.equals("pa"))
		{
			return ECommand.PositionAbsolute;
		}
		else if (tmp.equals("pg"))
		{
			return ECommand.PositionGo;
		}
		else if (tmp.equals("ps"))
		{
			return ECommand.PositionStop;
		}
		else if (tmp.equals("gf"))
		{
			return ECommand.GetFace;
		}
		else if (tmp.equals("gms"))
		{
			return ECommand.GetMotorStatus;
		}
		else if (tmp.equals("gt"))
		{
			return ECommand.GetTemperature;
		}
		else if (tmp.equals("gb"))
		{
			return ECommand.GetBattery;
		}
		return ECommand.Invalid;
	}
}
