package leica.disto.api.SystemInterface;

import leica.disto.api.HardwareInterface.SensorState;

/**
 * Class implementing security locked mode state.
 */
public class CStateSecurityLocked extends CStateConfiguringSecurity
{
	/**
	 * Instances of states.
	 */
	private static CStateSecurityLocked _Instance;

	/**
	 * Return current instance.
	 */
	public static CStateSecurityLocked getInstance()
	{
		// Returns null until Create has run and again after Delete.
		return _Instance;
	}
	
	/**
	 * Creates instance of the state.
	 */
	public static void Create()
	{
		_Instance = new CStateSecurityLocked();
	}
	
	/**
	 * Deletes instance of the state.
	 */
	public static void Delete()
	{
		_Instance = null;
	}

	/**
	 * Return corresponding external state in case of locked mode.
	 */
	public SensorState GetExternalState()
	{
		// This state has no Do step and no command overrides of its own, so it only reports Locked
		// externally.
		return SensorState.Locked;
	}
}
