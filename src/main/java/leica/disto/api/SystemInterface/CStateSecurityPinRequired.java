package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.EPinAction;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Class implementing security pin required mode state.
 */
public class CStateSecurityPinRequired extends CStateConfiguringSecurity
{
	/**
	 * Instances of states.
	 */
	private static CStateSecurityPinRequired _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSecurityPinRequired getInstance()
	{
		// Returns null until Create has run and again after Delete.
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSecurityPinRequired();
	}
	
	/**
	 * Deletes instance of the state.
	 */
	public static void Delete()
	{
		_Instance = null;
	}

	/**
	 * Pin command implementation.
	 */
	public void Pin(StateMachineContext context, EPinAction pinAction, int pin)
	{
		// Only a check with a pin from 1 to 9999 is accepted; zero, negative values and any other
		// action are rejected before the action is touched.
		if (pinAction != EPinAction.Check || pin <= 0 || pin > 9999) {
			throw new IllegalArgumentException(String.format("\"pin c <PIN>\" allowed only (instead of \"pin %1$s %2$s\")", pinAction, pin));
		}

		// The shared pin action is filled in here and then handed to the checking state.
		CActionPin actionPin = (CActionPin)context.GetAction(CActionPin.ActionID);

		actionPin.setPinAction(pinAction);
		actionPin.setPin(pin);

		// changing state to checking pin
		context.ChangeState(CStateSecurityCheckingPin.getInstance(), actionPin);
	}

	/**
	 * Return corresponding external state in case of PIN required mode.
	 */
	public SensorState GetExternalState()
	{
		return SensorState.PinRequired;
	}
}
