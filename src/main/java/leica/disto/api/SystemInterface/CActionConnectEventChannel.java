package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.ExceptionCleanup;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.Configuration.SystemSettings;

// <summary>
// Action for connecting the event channel.
// </summary>
public class CActionConnectEventChannel extends Action {
    // <summary> 
    // Action id constant.
    // </summary>
    public static final int ActionID = EActionIdentifiers.ConnectEventChannel.getValue();    
    
    // <summary> IP sensor </summary>
    private String _sensorIp;
    /**
     * The sensor IP must be set before the action executes; it is passed to the connector
     * unchecked.
     */
    public final String getSensorIp() { return _sensorIp; }
    public final void setSensorIp(String v) { _sensorIp = v; }
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionConnectEventChannel(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the event channel connection.  </summary>
    // <returns>Synchronization </returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation; any other context type throws
        // ClassCastException here.
        CSensorImplementation context = (CSensorImplementation)_Context;
        
        // The port is read from SystemSettings at execute time, so a port change applies to the
        // next connect.
        int iEvtPort = SystemSettings.getTcpEvtPort();
        
        context.getLogger().Info(String.format("connecting %1$s to %2$s port %3$s ...", context.getEventChannel(), _sensorIp, iEvtPort));
        
        // The returned SyncObject completes when the connector finishes, so the state machine can
        // wait on it.
        return context.getConnector().CreateConnection(context.getEventChannel(), _sensorIp, iEvtPort, true);        
    }
    
    // <summary> Overridden  method </summary>
    // <param name='cleanup'> cleanup attached to this action</param>
    public void Cancel(ExceptionCleanup cleanup) {
        // The server sync object is cleared after the exception is attached, so a second Cancel
        // does nothing.
        if (_ServerSyncObj != null) {        
            _ServerSyncObj.AttachException(cleanup);
            _ServerSyncObj = null;
        }     
    }    
}
