package leica.disto.api.EventInterface;

public enum ESystemMessage
{
	Error,// reported with F in the system message
	Warning;// reported with W in the system message

	public int getValue() {  
		return this.ordinal();
	}

	public static ESystemMessage forValue(int value) {
		// Throws ArrayIndexOutOfBoundsException for a value outside 0 to 1.
		return values()[value];
	}
}
