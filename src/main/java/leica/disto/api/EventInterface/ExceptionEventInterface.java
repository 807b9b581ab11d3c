package leica.disto.api.EventInterface;

import leica.disto.api.AsyncSubsystem.ExceptionError;

@SuppressWarnings("serial")
public class ExceptionEventInterface extends ExceptionError  {
	private String _Input;
	private int _Location;

	/**
	 * contains the input string for that this exception was thrown
	 */
	public final String getInput() {
		return _Input;
	}

	/**
	 * returns the position where the error occurred.
	 */
	public final int getLocation() {
		return _Location;
	}

	/**
	 * location is a position in input, or a fixed offset chosen by the caller.
	 */
	public ExceptionEventInterface(String input, int location) {
		_Input = input;
		_Location = location;
	}
}
