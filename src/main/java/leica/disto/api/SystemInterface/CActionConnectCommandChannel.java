package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.ExceptionCleanup;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.Configuration.SystemSettings;

/**
 * Action that opens the command channel to the sensor on the configured TCP command port.
 */
public class CActionConnectCommandChannel extends Action {
    // <summary> 
    //  Action id constant.
    // </summary>
    public static final int ActionID = leica.disto.api.SystemInterface.EActionIdentifiers.ConnectCommandChannel.getValue();
    
    // <summary> IP sensor </summary>
    private String _sensorIp;
    public final String getSensorIp() { return _sensorIp; }
    public final void setSensorIp(String v) { _sensorIp = v; }
    
    // <summary> Constructor </summary>
    // <param name="context">Machine State of invoking instance</param>
    public CActionConnectCommandChannel(StateMachineContext context) {
        super(ActionID, context);
    }
    
    // <summary> Executes the command channel connection.  </summary>
    // <returns>Synchronization </returns>
    protected SyncObject ExecuteAction() {
        // _Context must be a CSensorImplementation; any other context type throws
        // ClassCastException here.
        CSensorImplementation context = (CSensorImplementation)_Context;
        
        // The port is read from SystemSettings at execute time, so a port change applies to the
        // next connect.
        int iCmdPort = SystemSettings.getTcpCmdPort();
        
        context.getLogger().Info(String.format("connecting %1$s to %2$s port %3$s ...", context.getCommandChannel(), _sensorIp, iCmdPort));
        
        // The returned SyncObject completes when the connector finishes, so the state machine can
        // wait on it.
        return context.getConnector().CreateConnection(context.getCommandChannel(), _sensorIp, iCmdPort, true);
        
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
