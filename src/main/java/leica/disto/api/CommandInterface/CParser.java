/*
 * Turns one protocol line into either a command object, built by the injected factory, or a
 * Response. Translate resets the shared lexer and requires a leading command token. If a ':'
 * follows it, the line is treated as a response; otherwise it is a command with arguments. Command
 * arguments are chosen by form: none, one '#' string, id:value pairs, or a list of integers and
 * names. Response bodies are an ok mark, an error code, a string, or id:value pairs fed to a
 * result builder picked by command. All methods advance the one lexer, so calls on one parser must
 * not interleave.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;
import java.util.HashMap;

import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public class CParser
{

	private CLexer _Lexer;

	private ICommandFactory _CommandFactory;

	public CParser(ICommandFactory commandFactory)
	{
		_CommandFactory = commandFactory;
		_Lexer = new CLexer();
	}

	/**
	 * Reads only the first token, so it returns the command name without validating the rest of
	 * the line; a non-command first token throws.
	 */
	public final String GetCommand(String input)
	{
		String text;

		_Lexer.Reset();

		CToken token = _Lexer.GetToken(input);

		if (token.getKind() == ETokenKind.cmd)
		{
			text = token.GetStringValue();
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}

		return text;
	}

	/**
	 * Expects the lexer's current token to be the first one after the command name. An integer is
	 * treated as an id only when a ':' follows it; otherwise integers and names go into a value
	 * list.
	 */
	private Object Command(String input, CToken commandToken)
	{
		Object obj=null;

		ArrayList<CToken> valueParams;
		String data;
		HashMap<EDataIdentifier, CToken> dataParams;

		CToken currToken = _Lexer.getCurrToken();

		if (currToken.getKind() == ETokenKind.trm)
		{
			data = commandToken.GetStringValue();
			obj = _CommandFactory.Create(data);
		}
		else if (currToken.getKind() == ETokenKind.str)
		{
			data = currToken.GetStringValue();
			obj = _CommandFactory.Create(commandToken.GetStringValue(), data);
		}
		else if (currToken.getKind() == ETokenKind.integer && _Lexer.getNextToken().getKind() == ETokenKind.sep)
		{
			dataParams = GetDataParams(input);
			obj = _CommandFactory.Create(commandToken.GetStringValue(), dataParams);
		}
		else if (currToken.getKind() == ETokenKind.integer || currToken.getKind() == ETokenKind.cmd)
		{
			valueParams = GetValueParams(input);
			obj = _CommandFactory.Create(commandToken.GetStringValue(), valueParams);
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}

		return obj;
	}

	/**
	 * The builder's type follows from the command, not from the ids received; a command with no
	 * case here throws, so its response cannot carry id:value data.
	 */
	private IResultBuilder CreateResultBuilder(ECommand command)
	{
		IResultBuilder resultBuilder;

		switch (command)
		{
			case MeasureIncline:
				resultBuilder = new CInclineBuilder(false);
				break;
			case MeasureAngle:
				resultBuilder = new CDirectionBuilder();
				break;
			case MeasurePolar:
				resultBuilder = new CSensorPointBuilder();
				break;
			case ImageSnap:
				resultBuilder = new CImageBuilder();
				break;
			case GetValue:
			case GetFace:
			case Pin:
			case Puk:
				resultBuilder = new CGenericBuilder();
				break;
			case GetMotorStatus:
				resultBuilder = new CMotorStatusBuilder();
				break;
			case GetTemperature:
				resultBuilder = new CSensorTemperaturesBuilder();
				break;
			case GetBattery:
				resultBuilder = new CBatteryStateBuilder();
				break;
			default:
				throw new ExceptionCommandInterface(command.name(), 0);
		}

		return resultBuilder;
	}

	/**
	 * Reads repeated id ':' value triples until the terminator; values must be integer, real or
	 * string. A repeated id keeps only its last value, since put replaces the earlier entry.
	 */
	private HashMap<EDataIdentifier, CToken> GetDataParams(String input)
	{

		CToken parToken;
		HashMap<EDataIdentifier, CToken> dataParams = new HashMap<EDataIdentifier, CToken>();

		while (_Lexer.getCurrToken().getKind() != ETokenKind.trm)
		{

			// The current token is taken as an integer id without a kind check; a non-integer here
			// fails the cast inside GetIntValue.
			EDataIdentifier id = EDataIdentifier.forValue(_Lexer.getCurrToken().GetIntValue());

			_Lexer.GetToken(input);

			if (_Lexer.getCurrToken().getKind() != ETokenKind.sep)
			{
				throw new ExceptionCommandInterface(input, _Lexer.getIndex());
			}

			_Lexer.GetToken(input);
			parToken = _Lexer.getCurrToken();

			if (!(parToken.getKind() == ETokenKind.integer || parToken.getKind() == ETokenKind.real || parToken.getKind() == ETokenKind.str))
			{
				throw new ExceptionCommandInterface(input, _Lexer.getIndex());
			}

			dataParams.put(id, parToken);

			_Lexer.GetToken(input);
		}
		return dataParams;
	}

	/**
	 * Accepts consecutive integer or command-name tokens only; a real, string or separator before
	 * the terminator throws. An empty argument list cannot reach here, because Command takes the
	 * terminator branch first.
	 */
	private ArrayList<CToken> GetValueParams(String input)
	{
		ArrayList<CToken> list = new ArrayList<CToken>();
		while (_Lexer.getCurrToken().getKind() == ETokenKind.integer || _Lexer.getCurrToken().getKind() == ETokenKind.cmd)
		{
			list.add(_Lexer.getCurrToken());
			_Lexer.GetToken(input);
		}

		if (_Lexer.getCurrToken().getKind() != ETokenKind.trm)
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}

		return list;
	}

	/**
	 * Entered with the lexer on the ':' after an id. It checks the value's kind, feeds the
	 * builder, then recurses once for each further pair. "mp:<id>:1.5 <id>:2" consolidates 1.5,
	 * then recurses for 2.
	 */
	private void Data(String input, EDataIdentifier id, IResultBuilder resultBuilder)
	{

		if (_Lexer.getCurrToken().getKind() != ETokenKind.sep)
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}

		_Lexer.GetToken(input);

		if (_Lexer.getCurrToken().getKind() != ETokenKind.integer && _Lexer.getCurrToken().getKind() != ETokenKind.real && _Lexer.getCurrToken().getKind() != ETokenKind.str)
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}

		resultBuilder.Consolidate(id, _Lexer.getCurrToken());

		_Lexer.GetToken(input);

		// a further integer token starts the next identifier:value pair
		if (_Lexer.getCurrToken().getKind() == ETokenKind.integer)
		{
			EDataIdentifier id2 = EDataIdentifier.forValue(_Lexer.getCurrToken().GetIntValue());

			_Lexer.GetToken(input);
			Data(input, id2, resultBuilder);
		}
		else if (_Lexer.getCurrToken().getKind() != ETokenKind.trm)
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}

	}

	/**
	 * Expects the lexer's current token to be the first one after "cmd:".
	 */
	private Object Response(String input, ECommand command)
	{
		Object obj;

		CToken token = _Lexer.getCurrToken();

		if (token.getKind() == ETokenKind.ok)
		{
			// The ok value is the '!' character itself, passed through the Object constructor, so
			// the error code stays 0.
			obj = new Response(command, Character.valueOf(token.GetCharValue()));
		}
		else if (token.getKind() == ETokenKind.error)
		{
			// The int overload of the constructor is chosen here, so the code becomes the error
			// code and the result stays null.
			obj = new Response(command, token.GetErrorValue());
		}
		else if (token.getKind() == ETokenKind.str)
		{
			String data = token.GetStringValue();

			obj = new Response(command, data);
		}
		else if (token.getKind() == ETokenKind.integer)
		{

			EDataIdentifier id = EDataIdentifier.forValue(token.GetIntValue());

			IResultBuilder resultBuilder = CreateResultBuilder(command);

			_Lexer.GetToken(input);

			Data(input, id, resultBuilder);

			// GetResult is taken only after Data has consumed every pair up to the terminator.
			obj = new Response(command, resultBuilder.GetResult());
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}
		return obj;
	}

	public final Object Translate(String input)
	{
		Object obj;

		_Lexer.Reset();

		CToken currToken = _Lexer.GetToken(input);

		if (currToken.getKind() == ETokenKind.cmd)
		{
			if (_Lexer.getNextToken().getKind() == ETokenKind.sep)
			{
				// Two steps move the current token from the command name, over the ':', onto the
				// first token of the response body.
				_Lexer.GetToken(input);
				_Lexer.GetToken(input);
				obj = Response(input, currToken.GetCommandValue());
			}
			else
			{
				// One step moves the current token onto the first argument, or onto the terminator
				// if there is none.
				_Lexer.GetToken(input);
				obj = Command(input, currToken);
			}
		}
		else
		{
			throw new ExceptionCommandInterface(input, _Lexer.getIndex());
		}
		return obj;
	}
}
