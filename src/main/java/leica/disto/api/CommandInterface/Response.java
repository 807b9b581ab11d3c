/*
 * Parsed reply to a command. It carries either a result object with error code 0, or a nonzero
 * error code with a null result.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.HardwareInterface.ECommand;

public class Response
{

	private ECommand _Command;

	private Object _Result;

	private int _ErrorCode;

	public Response(ECommand command, Object result)
	{
		this(command, result, 0);
	}

	public Response(ECommand command, int errorCode)
	{
		this(command, null, errorCode);
	}

	private Response(ECommand command, Object result, int errorCode)
	{
		_Result = result;
		_ErrorCode = errorCode;
		_Command = command;
	}

	public final boolean getIsError()
	{
		return (_ErrorCode != 0);
	}

	public final Object getResult()
	{
		return _Result;
	}


	public final void setResult(Object value)
	{
		_Result = value;
	}

	public final int getErrorCode()
	{
		return _ErrorCode;
	}

	public final void setErrorCode(int value)
	{
		_ErrorCode = value;
	}

	public final ECommand getCommand()
	{
		return _Command;
	}
}
