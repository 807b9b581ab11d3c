/*
 * Splits one protocol line into tokens on demand, keeping one token of lookahead. GetToken moves
 * the scanned lookahead into the current slot and scans a new lookahead, until the lookahead is a
 * terminator; after that, repeated calls keep returning it. The scan position and both token slots
 * persist between calls, so Reset must run before a new input string is scanned. Each token's kind
 * is chosen by its first non-whitespace character: '#' string, ':' separator, '@' error code, '!'
 * ok, letter command, and digit, sign or "NaN" number.
 */
package leica.disto.api.CommandInterface;

public class CLexer
{

	/**
	 * Token most recently handed out by GetToken; null right after Reset.
	 */
	private CToken _CurrToken;

/**
 * Lookahead token, already scanned; the parser peeks at it to tell a response from a command and
 * an id:value map from a value list.
 */
private CToken _NextToken;

/**
 * Offset in the input of the next character to scan; each token reader advances it past what it
 * consumed.
 */
private int _Index;

	public final CToken getCurrToken()
	{
		return _CurrToken;
	}

	/**
	 * Returns a terminator once the offset reaches the end of the input, so a fully consumed line
	 * always ends in trm.
	 */
	private CToken GetNextToken(String input)
	{
		char c;

		if (_Index < input.length())
		{
			// Skips whitespace; if the input ends in whitespace, c is left holding that last
			// whitespace character rather than a token start.
			do
			{
				c = input.charAt(_Index);

				if (Character.isWhitespace(c))
				{
					_Index++;
				}

			}
			while (!(_Index >= input.length() || !Character.isWhitespace(c)));

			// '#' makes the whole rest of the line one string token, so nothing after it is
			// tokenized.
			if (c == '#')
			{
				String text = String(input);
				return new CToken(ETokenKind.str, text, _Index + 1);
			}
			else if (c == ':')
			{
				_Index++;
				return new CToken(ETokenKind.sep, c, _Index);
			}
			else if (c == '@')
			{
				int errorValue = Error(input);
				return new CToken(ETokenKind.error, errorValue, _Index + 2);
			}
			else if (c == '!')
			{
				_Index++;
				return new CToken(ETokenKind.ok, c, _Index);
			}
			else if (Character.isLetter(c) && !isNaN(input))
			{
				// The NaN test keeps "NaN" from being read as a command name, since it starts with
				// a letter.
				return Command(input);
			}
			else if (Character.isDigit(c) || new Character(c).equals('+') 
				|| new Character(c).equals('-') || isNaN(input))
			{
				// A leading '+' or '-' is accepted here and left for Integer.parseInt or
				// Double.parseDouble to interpret, e.g. "-3" becomes integer -3.
				return Number(input);
			}
			else if (c == ' ')
			{
				// Reached when trailing spaces were skipped to the end of the input; it yields a
				// terminator.
				return new CToken(ETokenKind.trm, '\r', _Index);
			}
			else if (c == '\r')
			{
				return new CToken(ETokenKind.trm, '\r', _Index);
			}
			else
			{
				throw new ExceptionCommandInterface(input, _Index);
			}
		}
		else
		{
			return new CToken(ETokenKind.trm, '\r', _Index);
		}
	}

	/**
	 * True only if at least three characters remain and they are exactly "NaN"; shorter remainders
	 * return false without calling substring.
	 */
	private boolean isNaN(String input)
	{
		if (input.length() < _Index + 3)
		{
			return false;
		}
		else
		{
			return input.substring(_Index, _Index + 3).equals("NaN");
		}
	}

	
	/**
	 * Collects characters until whitespace, ':' or end of input, so "1:0.5" yields integer 1 and
	 * leaves ':' for the next token.
	 */
	private CToken Number(String input)
	{
		String text = "";
		char c;

		do
		{
			c = input.charAt(_Index);

			if (Character.isWhitespace(c) || new Character(c).equals(':'))
			{
				break;
			}
			else
			{
				text += new Character(c).toString();
				_Index++;
			}
		}
		while (!(_Index >= input.length() || Character.isWhitespace(c) || new Character(c).equals(':')));

		// Any '.' makes the text a real, so "20" is an integer and "20.0" a real; "NaN" is the
		// only real without a dot.
		if (text.contains(".") || text.equals("NaN"))
		{
			double doubleValue = Real(text);
			return new CToken(ETokenKind.real, doubleValue, _Index);
		}
		else
		{
			int intValue = Integer(text);
			return new CToken(ETokenKind.integer, intValue, _Index);
		}
	}

	private int Integer(String text)
	{
		return Integer.parseInt(text);
	}

	private double Real(String text)
	{
		if (text.equals("NaN"))
		{
			return Double.NaN;
		}
		else
		{
			return Double.parseDouble(text);
		}
	}

	private byte[] Bytes(String input)
	{
		return null;
	}

	/**
	 * Consumes the '#' and everything after it, leaving the offset at the end of the input; "#abc"
	 * gives "abc".
	 */
	private String String(String input)
	{
		String str;
		if (input.charAt(_Index) == '#' && 1 <= input.length() - _Index)
		{
			_Index++;
			str = input.substring(_Index, input.length());
				_Index += str.length();
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Index);
		}
		return str;
	}

	/**
	 * Takes a letter followed by letters or digits and stops at whitespace or ':'; "gms:" yields
	 * "gms" and leaves ':' unread. Any other character, such as '-', throws.
	 */
	private CToken Command(String input)
	{
		char c = input.charAt(_Index);
		if (Character.isLetter(c))
		{
			String str = "" + new Character(c).toString();
			_Index++;
			while (_Index < input.length() && !Character.isWhitespace(c) && c != ':')
			{
				c = input.charAt(_Index);
				if (Character.isLetterOrDigit(c))
				{
					str = str + new Character(c).toString();
					_Index++;
				}
				else if (Character.isWhitespace(c) || c == ':')
				{
					break;
				}
				else
				{
					throw new ExceptionCommandInterface(input, _Index);
				}
			}
			return new CToken(ETokenKind.cmd, str, _Index + str.length());
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Index);
		}
	}

	private int Error(String input)
	{
		String str = "";
		char c;

		if (input.charAt(_Index) == '@' && 3 <= input.length() - _Index)
		{
			_Index++;
			if (input.charAt(_Index) == 'E' && 2 <= input.length() - _Index)
			{
				_Index++;
				do
				{
					c = input.charAt(_Index);
					if (Character.isDigit(c))
					{
						str = str + new Character(c).toString();
						_Index++;
					}
					else
					{
						break;
					}
				}
				while (!(_Index >= input.length() || Character.isWhitespace(c)));

				if (str.length() == 0)
				{
					throw new ExceptionCommandInterface(input, _Index);
				}
				else
				{
					return Integer.parseInt(str);
				}
			}
			else
			{
				throw new ExceptionCommandInterface(input, _Index);
			}
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Index);
		}
	}

	/**
	 * Must be called before scanning a new line; GetToken only primes the lookahead when both
	 * token slots are null.
	 */
	public final void Reset()
	{
		_NextToken = null;

		_CurrToken = null;

		_Index = 0;
	}

	/**
	 * After Reset, the first call primes the lookahead, then shifts it, so it returns the first
	 * token while getNextToken already holds the second.
	 */
	public final CToken GetToken(String input)
	{
		if (_CurrToken == null && _NextToken == null)
		{
			_NextToken = GetNextToken(input);
		}

		_CurrToken = _NextToken;

		// Once the lookahead is a terminator, it is not replaced, so the lexer never reads past
		// the end of the input.
		if (_NextToken.getKind() != ETokenKind.trm)
		{
			_NextToken = GetNextToken(input);
		}

		return _CurrToken;
	}

	public final CToken getNextToken()
	{
		return _NextToken;
	}

	public final int getIndex()
	{
		return _Index;
	}
}
