package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;

/**
 * Initial state. No command context. No actions.
 */
public class CStateCreated extends CStateConfiguring {

    /**
     * Null until Create runs and again after Delete.
     */
    private static CStateCreated _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateCreated
     */
    public static CStateCreated getInstance() {
        return _Instance;
    }
    
    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateCreated();
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }
    
    /**
     * Interface method.
     * Transition to CStateDisconnected
     * @param context
     */
    @Override
    public void Startup(StateMachineContext context){
        context.ChangeState(CStateDisconnected.getInstance());
    }    

}
