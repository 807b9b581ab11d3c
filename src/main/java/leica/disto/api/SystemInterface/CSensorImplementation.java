/*
 * Implementation side of a sensor subsystem. It builds the connector, the command and event
 * interpreters, the state machine engine and a work-item queue in InitInstance, and ExitInstance
 * tears them down in a fixed order. Events decoded by the event interpreter come in through
 * OnEventReceived. Events that change device state become commands on the async command queue.
 * Plain notifications go straight onto the work-item queue as Runnables that call the
 * SensorInterface. The Update methods write device values into the sensor data held by that
 * interface. A closed connection, a failed event callback or a dying UDP sender each turn into a
 * queued command, so recovery runs through the command queue rather than on the callback's own
 * thread.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.EAsyncCallQueue;
import leica.disto.api.AsyncSubsystem.ErrorCallbackDelegate;
import leica.disto.api.AsyncSubsystem.IWorkItemQueue;
import leica.disto.api.AsyncSubsystem.Subsystem;
import leica.disto.api.AsyncSubsystem.SubsystemImplementation;
import leica.disto.api.AsyncSubsystem.SyncObject;
import leica.disto.api.AsyncSubsystem.WorkItemQueue;
import leica.disto.api.CommandInterface.CCommandInterpreter;
import leica.disto.api.Communication.CConnector;
import leica.disto.api.Communication.ConnectionClosedHandler;
import leica.disto.api.Communication.IConnectionManager;
import leica.disto.api.Configuration.SystemSettings;
import leica.disto.api.EventInterface.CEventInterpreter;
import leica.disto.api.EventInterface.ESystemMessage;
import leica.disto.api.EventInterface.EventReceivedHandler;
import leica.disto.api.EventInterface.SensorEventBatteryStateChanged;
import leica.disto.api.EventInterface.SensorEventCalibration;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventMotorStopped;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.GeoMath.SensorDirection;
import leica.disto.api.HardwareInterface.AxisState;
import leica.disto.api.HardwareInterface.EDeviceType;
import leica.disto.api.HardwareInterface.ISensorEvent;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorBatteryState;
import leica.disto.api.HardwareInterface.TiltSensorMode;
import leica.disto.api.Logging.ILog;
import leica.disto.api.Logging.LogManager;

/**
 * Serves as its own callback target for three sources. It is registered as the event receiver in
 * InitInstance, as the connection-closed handler in StartChannelMonitoring and as the
 * unexpected-terminate handler in StartUdpClient.
 */
public class CSensorImplementation extends SubsystemImplementation
									implements EventReceivedHandler, ConnectionClosedHandler, ErrorHandler
{
	private static final ILog _Logger = LogManager.GetLogger("SystemInterface");
	
	public final CConnector getConnector()
	{
		return _Connector;
	}
	/**
	 * Created in InitInstance and shared by both interpreters, then disposed and set to null in
	 * ExitInstance; any method that dereferences it must not run after that.
	 */
	private CConnector _Connector;
	
	public final ILog getLogger()
	{
		return _Logger;
	}
	
	public final CCommandInterpreter getCommandInterpreter()
	{
		return _CommandInterpreter;
	}
	private CCommandInterpreter _CommandInterpreter;
	
	public final CEventInterpreter getEventInterpreter()
	{
		return _EventInterpreter;
	}
	private CEventInterpreter _EventInterpreter;
	
	public final String getCommandChannel()
	{
		return _CommandChannel;
	}
	public final void setCommandChannel(String value)
	{
		_CommandChannel = value;
	}
	private String _CommandChannel;
	
	public final String getEventChannel()
	{
		return _EventChannel;
	}
	public final void setEventChannel(String value)
	{
		_EventChannel = value;
	}
	private String _EventChannel;
	
	public final int getImagePeriod()
	{
		return _ImagePeriodMs;
	}
	public final void setImagePeriod(int value)
	{
		_ImagePeriodMs = value;
	}
	/**
	 * Only read when StartUdpClient builds the sender, so a new value reaches the live image
	 * stream only after the sender is stopped and started again.
	 */
	private int _ImagePeriodMs;
	
	public final int getTcpTimeout()
	{
		return SystemSettings.getTcpTimeout();
	}
	
	public int getLd5PlusMeasurePolarTimeout() {
		return SystemSettings.Ld5PlusMeasurePolarTimeout();
	}

	public final boolean getSensorInitEnabled()
	{
		return SystemSettings.getSensorInitEnabled();
	}
	
	public final EDeviceType getDeviceType()
	{
		// Reads whatever UpdateDeviceType last stored, so the result is only meaningful after the
		// device name has been reported.
		return ((SensorInterface)GetInterface()).getSensorData().getDeviceType();
	}
	
	public CSensorImplementation(Subsystem Interface)
	{
		super(Interface);
	}
	
	@Override
	public void InitInstance()
	{
		// Both channel names are derived from the configured peer ID; for a peer ID "P1" they
		// become "P1.CommandChannel" and "P1.EventChannel".
		_CommandChannel = SystemSettings.getPeerID() + ".CommandChannel";
		_EventChannel = SystemSettings.getPeerID() + ".EventChannel";
		
		_Connector = new CConnector();
		_CommandInterpreter = new CCommandInterpreter(getLogger(), getCommandChannel(), _Connector, null);
		
		_EventInterpreter = new CEventInterpreter(_Connector, getLogger());
		// Without this assignment the interpreter would have no receiver, and OnEventReceived
		// would never be called.
		_EventInterpreter.EventReceived = this;
		
		_StateMachineEngine = new CSensorStateMachineEngine(this);
		_UdpClient = null;
		// Exceptions thrown by Runnables on the event queue are routed here, and
		// OnEventExecutionError only logs them; unlike OnEventReceived, no cleanup command is
		// queued.
		ErrorCallbackDelegate errorCallback = new ErrorCallbackDelegate()
		{
			@Override
			public void invoke(String eventName, RuntimeException e) 
			{
				OnEventExecutionError(eventName, e);
			}				
		};
		_EventQueue = new WorkItemQueue("Sensor.Implementation", errorCallback, getLogger());
		
		// The base initialisation runs last, once every field this class reads has been assigned.
		super.InitInstance();
		
		getLogger().Debug("created " + GetContextID());
	}
	
	@Override
	public void ExitInstance()
	{
		// The data monitor is stopped before the queue and the connector go away. The UDP sender
		// is stopped before the connector is disposed, and the image mode is reset so the sensor
		// data no longer reports a live image.
		StopDataMonitoring();
		_EventQueue.Shutdown();
		_EventQueue = null;
		
		_CommandChannel = "";
		_EventChannel = "";
		_EventInterpreter.EventReceived = null;
		_EventInterpreter = null;
		_CommandInterpreter = null;
		StopUdpClient();
		UpdateImageMode(ImageMode.LiveImageDisabled);
		_Connector.Dispose();
		_Connector = null;
		
		super.ExitInstance();
		getLogger().Debug("deleted " + GetContextID());
	}
	
	public final void StartUdpClient()
	{
		// Does nothing while a sender already exists, so repeated calls never start a second
		// sender.
		if(_UdpClient == null)
		{
			SensorInterface si = (SensorInterface)GetInterface();
			
			// The sensor IP is taken from the connect-command-channel action, so that action must
			// already hold the address of the connected device.
			CActionConnectCommandChannel action = (CActionConnectCommandChannel)GetAction(CActionConnectCommandChannel.ActionID);
			int cmdPort = SystemSettings.getUdpCmdPort();
			int timeout = SystemSettings.getUdpTimeout();
			_UdpClient = new CUdpSender(GetContextID() + ".UdpSender",
											_Logger,
											si.getLiveImage(),
											action.getSensorIp(),
											cmdPort,
											getImagePeriod(),
											timeout);
			// Lets a sender that dies on its own reach OnUnexpectedTerminate, which queues a
			// cleanup stop.
			_UdpClient.UnexpectedTerminate = this;
			_UdpClient.Start();
		}
	}
	
	public final void StopUdpClient()
	{
		if(_UdpClient != null)
		{
			try
			{
				// The finally block clears the handler and the field even if Terminate throws.
				// IsUdpClientRunning then reports false, and StartUdpClient can create a fresh
				// sender.
				_UdpClient.Terminate();
			}
			catch(RuntimeException e)
			{
				getLogger().Error("error when stopping live image UDP client!", e);
			}
			finally
			{
				_UdpClient.UnexpectedTerminate = null;
				_UdpClient = null;
			}
		}
	}
	
	/**
	 * Hands the command's client sync object to the state machine engine and keeps it there; this
	 * method does not signal it.
	 */
	public final void RetainLevelChangedSyncObj(CCommandSensor Command)
	{
		((CSensorStateMachineEngine)GetStateMachineEngine()).setLevelChangedSyncObj(
				Command.GetClientSyncObj());
	}
	
	public final void RetainCalibrationSyncObj(CCommandSensor Command)
	{
		((CSensorStateMachineEngine)GetStateMachineEngine()).setCalibrationSyncObj(
				Command.GetClientSyncObj());
	}
	
	public final void RetainStopSyncObj(PositioningAxis axis, CommandPositionStop Command)
	{
		CSensorStateMachineEngine engine = (CSensorStateMachineEngine)_StateMachineEngine;

		SyncObject syncObject = Command.GetClientSyncObj(); 
		
		// Each axis value has its own slot in the engine; any other value stores nothing.
		switch(axis)
		{
		case Horizontal:
			engine.setStopHSyncObj(syncObject);
			break;
		case Vertical:
			engine.setStopVSyncObj(syncObject);
			break;
		case Both:
			engine.setStopBSyncObj(syncObject);
			break;
		default:
			break;
		}
	}

	public final boolean IsUdpClientRunning()
	{
		return _UdpClient != null;
	}
	
	/**
	 * True when at least one axis is in the state; compare the two-argument overload, where Both
	 * requires both axes to match.
	 */
	public final boolean IsAxisInState(AxisState State)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		return si.getSensorData().AxisData(PositioningAxis.Horizontal).getState() == State ||
				si.getSensorData().AxisData(PositioningAxis.Vertical).getState() == State;
	}
	
	public final boolean IsAxisInState(PositioningAxis Axis, AxisState State)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		// Horizontal and Vertical check a single axis. Both needs a match on both axes, and any
		// other value yields false.
		switch(Axis)
		{
		case Horizontal:
		case Vertical:
			if (si.getSensorData().AxisData(Axis).getState() != State)
				return false;
			break;
		case Both:
			if (si.getSensorData().AxisData(PositioningAxis.Horizontal).getState() != State ||
				si.getSensorData().AxisData(PositioningAxis.Vertical).getState() != State)
				return false;
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Counts matching axes, so the result is 0, 1 or 2; for example, with only the vertical axis
	 * in the state it returns 1.
	 */
	public final int GetAxesInState(AxisState State)
	{
		int result = 0;
		
		SensorInterface si = (SensorInterface)GetInterface();
		
		if(si.getSensorData().AxisData(PositioningAxis.Horizontal).getState() == State)
			result ++;
		
		if(si.getSensorData().AxisData(PositioningAxis.Vertical).getState() == State)
			result ++;
		
		return result;
	}

	public final void StartChannelMonitoring()
	{
		// Registers the handler only when the connector is not already monitoring, so repeated
		// calls do not restart monitoring.
		if(_Connector.getIsMonitoring() == false)
		{
			_Connector._ConnectionClosed = this;
			_Connector.MonitorConnections();
		}
	}
	
	public final void StopChannelMonitoring()
	{
		// The null check allows this to be called after ExitInstance has released the connector.
		if(_Connector != null && _Connector.getIsMonitoring())
		{
			_Connector._ConnectionClosed = null;
			_Connector.UnmonitorConnections();
		}
	}
	
	public final void StartDataMonitoring()
	{
		if(_DataMonitor == null)
		{
			int interval;
			
			// The polling interval depends on the device type; a negative interval means no
			// monitor is created, while zero still starts one.
			if(getDeviceType() == EDeviceType.DistoLd5Plus)
				interval = SystemSettings.getGetDataIntervalLD5Plus();
			else
				interval = SystemSettings.get_GetDataIntervalMs3DD();
			
			if(interval >= 0)
			{
				_DataMonitor = new SensorDataMonitor(GetContextID() + ".DataMonitor", this, interval);
 				_DataMonitor.Start();
			}
		}
	}
	
	public final void StopDataMonitoring()
	{
		if(_DataMonitor != null)
		{
			_DataMonitor.Terminate();
			_DataMonitor = null;
		}
	}
	
	/**
	 * Copies both angle pairs into the axis data, then derives the level mode from the compensator
	 * state carried with the same reading.
	 */
	public final void UpdateAngles(SensorDirection Angles)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Horizontal)
			.setAngle(Angles.getHz());
		
		si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Horizontal)
			.setNiAngle(Angles.getNiHz());
		
		si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Vertical)
			.setAngle(Angles.getV());
		
		si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Vertical)
			.setNiAngle(Angles.getNiV());
		
		// Only a compensator state mapping to Disabled gives LevelMode.Disabled; every other state
		// gives Enabled.
		if(InclinationPlaneState.forValue(Angles.getCompensatorState()) ==
																InclinationPlaneState.Disabled)
			UpdateLevelMode(LevelMode.Disabled);
		else
			UpdateLevelMode(LevelMode.Enabled);
	}
	
	public final void UpdateImageMode(ImageMode mode)
	{
		((SensorInterface)GetInterface()).getAccessibleSensorData().setImageMode(mode);
	}
	
	public final void UpdateLevelMode(LevelMode mode)
	{
		((SensorInterface)GetInterface()).getAccessibleSensorData().setLevelMode(mode);
	}
	
	public final void UpdateTiltSensitivityMode(TiltSensorMode mode)
	{
		((SensorInterface)GetInterface()).getAccessibleSensorData().setLevelSensitivity(mode);
	}
	
	public final void UpdateLaserMode(LaserMode mode)
	{
		((SensorInterface)GetInterface()).getAccessibleSensorData().setLaserMode(mode);
	}
	
	public final void UpdateSerialNumber(int serial)
	{
		((SensorInterface)GetInterface()).getAccessibleSensorData().setSerialNumber(serial);
	}
	
	public final EDeviceType UpdateDeviceType(String name)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		EDeviceType deviceType;
		
		// Any name starting with "LD5+" counts as an LD5+ device, but only the exact string
		// "3DDisto" counts as a 3D device; "3DDisto2" gives UnknownDevice. A null name throws
		// NullPointerException at startsWith.
		if(name.startsWith("LD5+"))
			deviceType = EDeviceType.DistoLd5Plus;
		else if(name.equals("3DDisto"))
			deviceType = EDeviceType.Disto3D;
		else
			deviceType = EDeviceType.UnknownDevice;
		
		si.getAccessibleSensorData().setDeviceType(deviceType);
		
		return deviceType;
	}
	
	public final void UpdatePinStatus(int value)
	{
		((SensorInterface)GetInterface()).getAccessibleSensorData().setPinState(value);
	}
	
	public final void UpdateSystemMessage(SensorEventSystemMessage Message)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		// The flag picks set or clear, and the message type picks whether the error code or the
		// warning code is used.
		if(Message.getMessageSet()==true)
		{
			if (Message.getMessageType() == ESystemMessage.Error)
				si.getAccessibleSensorData().Set(Message.GetSystemError()); 
			else
				si.getAccessibleSensorData().Set(Message.GetSystemWarning()); 
		}
		else
		{
			if (Message.getMessageType() == ESystemMessage.Error)
				si.getAccessibleSensorData().Clear(Message.GetSystemError());
			else
				si.getAccessibleSensorData().Clear(Message.GetSystemWarning());
		}
		
		// Stamps the device state onto the message before it is queued, so listeners see the state
		// as it was at update time.
		Message.setCurrentState(si.getSensorData().getState());
		_EventQueue.QueueWorkItem("SystemMessageReceived", OnExecuteSystemMessageEvent(Message));
	}
	
	public final void UpdateSystemWarnings(int warnings)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		// Stores the whole mask first, then queues one warning message per set bit; for warnings =
		// 5, bits 0 and 2 are set, giving two messages with codes 0 and 2.
		si.getAccessibleSensorData().SetWarnings(warnings);
		
		for(int i = 0; i < 128; i++)
		{			
			short warning = (short)(i < Short.SIZE ? 1 << i : 0); 
			
			// bits shifted out of the short range give 0 and must not count as set
			if(warning != 0 && (warning & warnings) == warning)
			{
				SensorEventSystemMessage message =
					new SensorEventSystemMessage(ESystemMessage.Warning,
													i, true,
													si.getSensorData().getState());
				
				_EventQueue.QueueWorkItem("SystemMessageReceived", OnExecuteSystemMessageEvent(message));
			}
		}
	}
	
	public final void UpdateInclinationPlaneState(SensorEventInclinationPlaneChanged Event)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		si.getAccessibleSensorData().setInclinationPlaneState(Event.getState());
		
		Event.setCurrentState(si.getSensorData().getState());
		_EventQueue.QueueWorkItem("InclinationLevelChanged", OnExecuteInclinationPlaneChangedEvent(Event));
	}
	
	public final void UpdateBatteryState(	SensorBatteryState batteryState,
											SensorEventBatteryStateChanged Event)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		si.getAccessibleSensorData().setBatteryState(batteryState);
		
		// A null event only updates the stored battery state and sends no notification.
		if(Event != null)
		{
			Event.setCurrentState(si.getSensorData().getState()); 
			_EventQueue.QueueWorkItem("BatteryStateChanged", OnExecuteBatteryStateChangedEvent(Event));
		}
	}
	
	public final void UpdateAxisState(PositioningAxis Axis,	AxisState State)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		
		_Logger.Debug(String.format("set state of %1$s axis to %2$s", Axis.toString(), State.toString()));
		// Both writes the same state to the horizontal and the vertical axis; any other value
		// changes nothing.
		switch(Axis)
		{
		case Horizontal:
		case Vertical:
			si.getAccessibleSensorData().AccessibleAxisData(Axis).setState(State);
			break;
		case Both:
			si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Horizontal).setState(State);
			si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Vertical).setState(State);
			break;
		default:
			break;
		}
	}
	
	public final void UpdateAxisVelocity(PositioningAxis Axis,	int Velocity)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		_Logger.Debug(String.format("set velocity of %1$s axis to %2$s", Axis.toString(), Velocity));
		switch(Axis)
		{
		case Horizontal:
		case Vertical:
			si.getAccessibleSensorData().AccessibleAxisData(Axis).setVelocity(Velocity);
			break;
		case Both:
			si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Horizontal).setVelocity(Velocity);
			si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Vertical).setVelocity(Velocity);
			break;
		default:
			break;
		}
	}
	
	public final void UpdateAxisDirection(PositioningAxis Axis,	PositioningDirection Direction)
	{
		SensorInterface si = (SensorInterface)GetInterface();
		_Logger.Debug(String.format("set direction of %1$s axis to %2$s", Axis.toString(), Direction));
		switch(Axis)
		{
		case Horizontal:
		case Vertical:
			si.getAccessibleSensorData().AccessibleAxisData(Axis).setDirection(Direction);
			break;
		case Both:
			si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Horizontal).setDirection(Direction);
			si.getAccessibleSensorData().AccessibleAxisData(PositioningAxis.Vertical).setDirection(Direction);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true once the event has been dispatched. If dispatch throws, it logs the error,
	 * queues a cleanup stop carrying the exception and returns false.
	 */
	@Override
	public boolean OnEventReceived(CEventInterpreter interpreter, ISensorEvent event)
	{
		boolean result;
		
		try
		{
			_ExecuteEvent(event);
			result = true;
		}
		catch(RuntimeException e)
		{
			_Logger.Error("error in OnSensorEventReceived callback!", e);
			AddCommand(new CCommandCleanupStop(this, e), EAsyncCallQueue.QueueNormal);
			result = false;
		}
		
		return result;
	}

	/**
	 * Always returns false. A lost connection is not handled here; a device-connection-lost
	 * command is queued instead, and a failure to queue it leads to a cleanup stop.
	 */
	@Override
	public boolean OnConnectionClosed(IConnectionManager manager, String channelName)
	{
		try
		{
			_Logger.Warn("connection " + channelName + " has been closed!");
			AddCommand(new CCommandDeviceConnectionLost(this), EAsyncCallQueue.QueueNormal);
		}
		catch(RuntimeException e)
		{
			_Logger.Error("error in OnConnectionClosed callback!", e);
			AddCommand(new CCommandCleanupStop(this, e), EAsyncCallQueue.QueueNormal);
		}
		return false;
	}
	
	@Override
	public void OnUnexpectedTerminate(final CUdpSender sender, RuntimeException e)
	{
		_Logger.Warn("UDP live image client terminated unexpectedly!", e);
		AddCommand(new CCommandCleanupStop(this, e), EAsyncCallQueue.QueueNormal);
	}
	
	/**
	 * State-changing events become commands on the normal async queue; key presses and polar
	 * measurements skip the command path and go straight to the event queue. A null event or an
	 * unknown type is only logged.
	 */
	private void _ExecuteEvent(ISensorEvent p_Event)
	{
		if(p_Event != null)
		{
			_Logger.Debug(String.format("passing event: %1$s to async interface of %2$s subsystem",
										p_Event.getEventType().toString(),
										GetContextID()));
			
			switch(p_Event.getEventType())
			{
			case MotorStopped:
				AddCommand(	new	CCommandMotorStopped(this, (SensorEventMotorStopped)p_Event),
							EAsyncCallQueue.QueueNormal);
				break;
			case BatteryStateChanged:
				AddCommand(	new	CCommandBatteryStateChanged(this, (SensorEventBatteryStateChanged)p_Event),
							EAsyncCallQueue.QueueNormal);
				break;
			case RemoteControlKeyPressed:
				_EventQueue.QueueWorkItem("RemoteControlKeyPressed", OnExecuteRemoteControlKeyPressedEvent(p_Event));
				break;
			case InclinationPlaneChanged:
				AddCommand(	new	CCommandInclinationPlaneChanged(this, (SensorEventInclinationPlaneChanged)p_Event),
							EAsyncCallQueue.QueueNormal);
				break;
			case Calibration:
				AddCommand(	new	CCommandCalibrationFinished(this, (SensorEventCalibration)p_Event),
							EAsyncCallQueue.QueueNormal);
				break;
			case SystemMessage:
				AddCommand(	new	CCommandSystemMessageReceived(this, (SensorEventSystemMessage)p_Event),
							EAsyncCallQueue.QueueNormal);
				break;
			case MeasurePolar:
				_EventQueue.QueueWorkItem("MeasurePolarEvent", OnExecuteMeasurePolarEvent(p_Event));
				break;
			// Uses the same work-item name and the same notify call as a plain polar measurement.
			case MeasurePolarWithImage:
				_EventQueue.QueueWorkItem("MeasurePolarEvent", OnExecuteMeasurePolarWithImageEvent(p_Event));
				break;
			default:
				_Logger.Warn(String.format("unprocessed event: %1$s", p_Event.getEventType().toString()));
				break;
			}
		}
		else
		{
			_Logger.Warn("trying to process NULL event!");
		}
	}

	/**
	 * Created in InitInstance, then shut down and set to null in ExitInstance, so nothing may be
	 * queued after teardown.
	 */
	private IWorkItemQueue _EventQueue;

	/*
	 * 	Event processing methods
	 */	
	private Runnable OnExecuteBatteryStateChangedEvent(final Object p_Event)
	{
		return new Runnable() {
			@Override
			public void run()
			{
				ISensorEvent e = (ISensorEvent)p_Event;
				
				((SensorInterface)GetInterface()).NotifyBatteryStateChanged(e);
			}
			
		};
	}
	
	private Runnable OnExecuteRemoteControlKeyPressedEvent(final Object p_Event)
	{
		return new Runnable() {
			@Override
			public void run()
			{
				ISensorEvent e = (ISensorEvent)p_Event;
				
				((SensorInterface)GetInterface()).NotifyRemoteControlKeyPressed(e);
			}
			
		};
	}
	
	private Runnable OnExecuteMeasurePolarEvent(final Object p_Event)
	{
		return new Runnable() {
			@Override
			public void run()
			{
				ISensorEvent e = (ISensorEvent)p_Event;
				
				((SensorInterface)GetInterface()).NotifyMeasurePolarEvent(e);
			}
			
		};
	}
	
	/**
	 * Hands the event to NotifyMeasurePolarEvent just like OnExecuteMeasurePolarEvent.
	 */
	private Runnable OnExecuteMeasurePolarWithImageEvent(final Object p_Event){
		return new Runnable() {
			@Override
			public void run(){
				ISensorEvent e = (ISensorEvent)p_Event;
				((SensorInterface)GetInterface()).NotifyMeasurePolarEvent(e);
			}
		};
	}
	
	private Runnable OnExecuteInclinationPlaneChangedEvent(final Object p_Event)
	{
		return new Runnable() {
			@Override
			public void run()
			{
				ISensorEvent e = (ISensorEvent)p_Event;
				
				((SensorInterface)GetInterface()).NotifyInclinationPlaneChanged(e);
			}
			
		};
	}
	
	private Runnable OnExecuteSystemMessageEvent(final Object p_Event)
	{
		return new Runnable() {
			@Override
			public void run()
			{
				ISensorEvent e = (ISensorEvent)p_Event;
				
				((SensorInterface)GetInterface()).NotifySystemMessageReceived(e);
			}
			
		};
	}

	private void OnEventExecutionError(String eventName, RuntimeException e)
	{
		_Logger.Error("failed to execute event " + eventName, e);
	}
	
	/*
	 * 	Convinience Methods and Properties
	 */
	private int _LastError = 0;
	
	/**
	 * A zero code is ignored, so a later success cannot overwrite an earlier error before it is
	 * read.
	 */
	public final void SaveLastError(int code)
	{
		if(code != 0)
		{
			_LastError = code;
		}
	}
	
	/**
	 * Read-and-reset: after SaveLastError(5), the first call returns 5 and the next returns 0.
	 */
	public final int GetLastError()
	{
		int result = _LastError;
		_LastError = 0;
		
		return result;
	}
	
	/*
	 * 	Utility variables
	 */	
	private CUdpSender _UdpClient;
	/**
	 * Null when monitoring is stopped, or when a negative interval disabled it in
	 * StartDataMonitoring.
	 */
	private SensorDataMonitor _DataMonitor;
}
