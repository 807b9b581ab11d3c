package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.HardwareInterface.EPukAction;
import leica.disto.api.HardwareInterface.SensorState;

/**
 * Class implementing security puk required mode state.
 */
public class CStateSecurityPukRequired extends CStateConfiguringSecurity
{
	/**
	 * Instances of states.
	 */
	private static CStateSecurityPukRequired _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSecurityPukRequired getInstance()
	{
		// Returns null until Create has run and again after Delete.
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSecurityPukRequired();
	}
	
	/**
	 * Deletes instance of the state.
	 */
	public static void Delete()
	{
		_Instance = null;
	}

	/**
	 * Puk command implementation.
	 */
	public void Puk(StateMachineContext context, EPukAction pukAction, int puk)
	{
		// Only a check with a puk from 1000000 to 99999999 is accepted, so both seven and eight
		// digit values pass; any other action is rejected.
		if (pukAction != EPukAction.Check || puk < 1000000 || puk > 99999999) {
			throw new IllegalArgumentException(String.format("\"puk c <PUK>\" allowed only (instead of \"puk %1$s %2$s\")", pukAction, puk));
		}

		// The shared puk action is filled in here and then handed to the checking state.
		CActionPuk actionPuk = (CActionPuk)context.GetAction(CActionPuk.ActionID);

		actionPuk.setPukAction(pukAction);
		actionPuk.setPuk(puk);

		// changing state to checking puk
		context.ChangeState(CStateSecurityCheckingPuk.getInstance(), actionPuk);
	}

	/**
	 * Return corresponding external state in case of PUK required mode.
	 */
	public SensorState GetExternalState()
	{
		return SensorState.PukRequired;
	}
}
