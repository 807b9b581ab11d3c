/*
 * Exception raised for any lexing, parsing or builder error. It logs the input line and a caret
 * line under the failing offset when it is constructed.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;

public class ExceptionCommandInterface extends ExceptionError
{

	private String _Input;

	private int _Location;

	public ExceptionCommandInterface(String input, int location)
	{
		super();
		_Input = input;
		_Location = location;

		StringBuilder builder = new StringBuilder(_Location + 2);

		for (int i = 0; i < _Location; i++)
		{
			builder.append(" ");
		}

		getLogger().Error(String.format("error in: %1$s", _Input));
		// The ten-space prefix matches the length of "error in: ", so with location 3 the caret
		// sits under the fourth input character. Builders pass location 0, which puts the caret
		// under the first character.
		getLogger().Error(String.format("          %1$s^", builder.toString()));
	}

	public final String getInput()
	{
		return _Input;
	}

	public final int getLocation()
	{
		return _Location;
	}
}
