package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.StateMachineContext;

/**
 * No command context. Interface methods Connect, Disconnect and Shutdown.
 * Action setup for ConnectCommandChannel.
 */
public class CStateDisconnected extends CStateConfiguring {

    /**
     * Null until Create runs and again after Delete.
     */
    private static CStateDisconnected _Instance;
    
    /**
     * Return the singleton instance of this class.
     * @return CStateDisconnected
     */
    public static CStateDisconnected getInstance() {
        return _Instance;
    }
    
    /**
     * Factory for singleton instance.
     */
    public static void Create() {
        _Instance = new CStateDisconnected();
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void Delete() {
        _Instance = null;
    }

    /**
     * Interface method.
     * Reset the sensor data area.
     * Action setup.
     * Transition to CStateConnectingCommandChannel
     * @param context as CSensorImplementation
     * @param sensorIp
     */
    @Override
    public void Connect(StateMachineContext context, String sensorIp) {

        // clear the sensor data area
        ((SensorInterface) ((CSensorImplementation) context).GetInterface()).getAccessibleSensorData().Reset();
        
        CActionConnectCommandChannel action = (CActionConnectCommandChannel) context.GetAction(CActionConnectCommandChannel.ActionID);
        // The IP travels on the action; CStateConnectingEventChannel later reads the IP from its
        // own action.
        action.setSensorIp(sensorIp);

        context.ChangeState(CStateConnectingCommandChannel.getInstance(), action);        
    }

    /**
     * Interface method.
     * Transition to CStateTerminated
     * @param context
     */
    @Override
    public void Shutdown(StateMachineContext context){
        context.ChangeState(CStateTerminated.getInstance());        
    }    
    
    /**
     * Interface method.
     * Stays in this state.
     * @param context
     */
    @Override
    public void Disconnect(StateMachineContext context) {
        // Re-entering this state makes Disconnect a no-op instead of an error when already
        // disconnected.
        context.ChangeState(this);        
    }
    
    /**
     * Cleanup method.
     * No implementation.
     * @param context as CSensorImplementation
     * @param ex
     */
    @Override
    public void CleanupInitialize(StateMachineContext context, RuntimeException ex) { }
    
    /**
     * Cleanup method.
     * No implementation.
     * @param context as CSensorImplementation
     * @param ex
     */
    @Override
    public void CleanupStop(StateMachineContext context, RuntimeException ex) { }
}
