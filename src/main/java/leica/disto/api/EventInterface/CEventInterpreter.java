/*
 * Receives event messages from the Disto through the connection manager, turns each text payload
 * into a typed sensor event and hands it to the application's EventReceived handler. The
 * connection manager calls OnDataReceived, which reads a batch of messages, passes each through
 * Translate and queues the non-null results for delivery. Translate picks a parser by payload
 * prefix. Each parser checks the text against a regular expression or a fixed token layout and
 * throws ExceptionEventInterface when it does not fit. Ping and Exec send a message through the
 * forwarder and share one pending sync object under _Guard; Translate completes it when an "a"
 * payload arrives, and Abort completes it on shutdown.
 */
package leica.disto.api.EventInterface;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import leica.disto.api.AsyncSubsystem.ExceptionInvalidUsage;
import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.Communication.CConnector;
import leica.disto.api.Communication.CTcpForwarder;
import leica.disto.api.Communication.CTcpReceiver;
import leica.disto.api.Communication.DataReceivedHandler;
import leica.disto.api.Communication.IConnectionManager;
import leica.disto.api.Communication.IForwarder;
import leica.disto.api.Communication.Message;
import leica.disto.api.GeoMath.InclinationPlaneState;
import leica.disto.api.GeoMath.SensorPoint;
import leica.disto.api.HardwareInterface.ERemoteControlKeyAction;
import leica.disto.api.HardwareInterface.ISensorEvent;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.RemoteControlKey;
import leica.disto.api.Logging.ILog;

import tangible.RefObject;

/**
 * Interprets all the events received over the network from the Disto. If an event is
 * received, the application's event handler is called.
 */
public class CEventInterpreter implements DataReceivedHandler {
	/**
	 * Completion object of the one outstanding Exec call, or null when none is pending; it is read
	 * and written only while holding _Guard.
	 */
	private SyncObjectTyped<Message> _SyncObj;
	private final Object _Guard = new Object();
	private CConnector _Connector;
	private IForwarder _Forwarder;
	private ILog _Logger;
	/**
	 * Used only by _QueueEvent, which adds and removes one event per call.
	 */
	private LinkedList<ISensorEvent> _EventQueue;

	//
	// Events
	// 
	/**
	 * gets/sets the event handler to be called when a sensor event is received
	 */
	public EventReceivedHandler EventReceived;

	/**
	 * Creates a new Disto event interpreter that receives events through the given connection manager.
	 */
	public CEventInterpreter(IConnectionManager connectionManager, ILog logger) {
		this(logger);

		// The cast requires the manager to be a CConnector; Exec also uses it to release channels.
		_Connector = (CConnector) connectionManager;

		// Registering this object as the connector's data handler is what lets the connector call
		// OnDataReceived.
		_Connector._DataReceived = this;
		_Forwarder = new CTcpForwarder(logger, connectionManager);
	}

	/**
	 * Sets only the logger and the event queue; Exec and Abort also need the connector and
	 * forwarder that the other constructor assigns.
	 */
	public CEventInterpreter(ILog logger) {
		_Logger = logger;
		_EventQueue = new LinkedList<ISensorEvent>();
	}

	/**
	 * The returned object completes when Translate sees a payload equal to "a" or when Abort runs.
	 * While one ping is pending, a second call gets an object with ExceptionInvalidUsage attached.
	 */
	public final SyncObjectTyped<Message> Ping(String message) {
		return Exec(new Message("a", message));
	}

	/**
	 * Shuts down the event interpreter. Completes a pending ping and aborts the forwarder.
	 */
	public final void Abort() {

		// Completing and clearing under the lock wakes any ping waiter and lets a later Exec
		// register again; the forwarder is aborted afterwards, outside the lock.
		synchronized (_Guard) {
			if (_SyncObj != null) {
				_SyncObj.SignalCompletion();
				_SyncObj = null;
			}
		}

		_Forwarder.Abort();
		_Logger.Warn("event interpreter aborted");
	}



	private SyncObjectTyped<Message> Exec(Message msg) {
		SyncObjectTyped<Message> syncObj = new SyncObjectTyped<Message>();

		synchronized (_Guard) {
			// Only one request may be pending. A second one still has its message sent, but its
			// returned object carries ExceptionInvalidUsage instead of being registered for
			// completion.
			if (_SyncObj == null) {
				_SyncObj = syncObj;
			} else {
				ExceptionInvalidUsage ieus = new ExceptionInvalidUsage();
				syncObj.AttachException(ieus);
			}
		}

		String chName = msg.getChannelName();
		_Forwarder.SendMsg(chName, msg);
		_Connector.ReleaseConnection(chName);

		return syncObj;
	}


	/**
	 * reads all messages received on the event channel and queues the translated events.
	 */
	private void ReadEvents(IConnectionManager connectionManager, String chName) {
		// A new receiver is built for each notification and returns the messages of this batch as
		// an array.
		CTcpReceiver r = new CTcpReceiver(_Logger, chName, (CConnector) connectionManager);
		Message[] msgs = r.ReceiveMsgs();

		// If Translate throws on one message, the loop stops and the remaining messages of this
		// batch are not queued; the exception goes on to OnDataReceived.
		for (int i = 0; i < msgs.length; i++) {
			ISensorEvent ev = Translate(msgs[i]);

			// Null means a ping reply or an unsupported payload, neither of which produces an
			// event.
			if (ev == null) {
				continue;
			}

			_QueueEvent(ev);
		}
	}


	/**
	 * translates a message (received on the asynchronous channel) to an ISensorEvent object
	 */
	public final ISensorEvent Translate(Message msg) {
		SensorEvent ev;

		// Each branch below tests a prefix and delegates to a parser that throws
		// ExceptionEventInterface on a malformed payload. The RefObject wrappers act as out
		// parameters whose values are read back after the call.
		_Logger.Debug("translating event: " + msg.getPayload());

		if (msg.getPayload().startsWith("EvPos")) {
			PositioningAxis serial = PositioningAxis.forValue(0);
			RefObject<PositioningAxis> ref_serial = new RefObject<PositioningAxis>(serial);
			int errorCode = 0;
			RefObject<Integer> ref_errorCode = new RefObject<Integer>(errorCode);

			_GetPositionEventParams(msg.getPayload(), ref_serial, ref_errorCode);
			serial = ref_serial.argValue;
			errorCode = ref_errorCode.argValue;

			ev = new SensorEventMotorStopped(errorCode, serial);
		} else if (msg.getPayload().startsWith("EvLine")) {
			int level = _GetPowerLevel(msg.getPayload());
			ev = new SensorEventBatteryStateChanged(level);
		} else if (msg.getPayload().startsWith("EvBat")) {
			// Battery events carry no parsed value here, so the level is reported as 0, while line
			// events give 6 or 5 through _GetPowerLevel.
			ev = new SensorEventBatteryStateChanged(0);
		} else if (msg.getPayload().startsWith("EvKey")) {
			ERemoteControlKeyAction action = ERemoteControlKeyAction.forValue(0);
			RefObject<ERemoteControlKeyAction> ref_action = new RefObject<ERemoteControlKeyAction>(action);
			RemoteControlKey key = null;
			RefObject<RemoteControlKey> ref_key = new RefObject<RemoteControlKey>(key);
			_GetRemoteControlKeyActionArgs(msg.getPayload(), ref_key, ref_action);
			key = ref_key.argValue;
			action = ref_action.argValue;

			ev = new SensorEventRemoteControlKeyPressed(key, action);
		} else if (msg.getPayload().startsWith("EvLev")) {
			InclinationPlaneState inclinationPlaneState = _GetInclinationPlaneState(msg.getPayload());

			ev = new SensorEventInclinationPlaneChanged(inclinationPlaneState);
		} else if (msg.getPayload().startsWith("EvMsg")) {
			ESystemMessage msgPrefix = ESystemMessage.forValue(0);
			RefObject<ESystemMessage> ref_msgPrefix = new RefObject<ESystemMessage>(msgPrefix);
			int errorCode = 0;
			RefObject<Integer> ref_errorCode = new RefObject<Integer>(errorCode);
			boolean fromSensorSide = false;
			RefObject<Boolean> ref_fromSensorSide = new RefObject<Boolean>(fromSensorSide);

			_GetSystemMessageArgs(msg.getPayload(), ref_msgPrefix, ref_errorCode, ref_fromSensorSide);
			msgPrefix = ref_msgPrefix.argValue;
			errorCode = ref_errorCode.argValue;
			fromSensorSide = ref_fromSensorSide.argValue;

			ev = new SensorEventSystemMessage(msgPrefix, errorCode, fromSensorSide);
		} else if (msg.getPayload().startsWith("EvCal")) {
			int errorCode = 0;
			RefObject<Integer> ref_errorCode = new RefObject<Integer>(errorCode);

			_GetCalibrationEventArgs(msg.getPayload(), ref_errorCode);
			errorCode = ref_errorCode.argValue;

			ev = new SensorEventCalibration(errorCode);
		} else if (msg.getPayload().startsWith("EvMpi")) {
			double imageX;
			RefObject<Double> ref_imageX = new RefObject<Double>(0D);
			double imageY;
			RefObject<Double> ref_imageY = new RefObject<Double>(0D);

			String imageBase64Data = null;
			RefObject<String> ref_imageBase64Data = new RefObject<String>(imageBase64Data);
			SensorPoint sensorPoint = null;
			RefObject<SensorPoint> ref_sensorPoint = new RefObject<SensorPoint>(sensorPoint);
			_GetMeasurePolarWithImageEventArgs(msg.getPayload(), ref_imageX, ref_imageY, ref_imageBase64Data,
						ref_sensorPoint);
			imageX = ref_imageX.argValue;
			imageY = ref_imageY.argValue;
			imageBase64Data = ref_imageBase64Data.argValue;
			sensorPoint = ref_sensorPoint.argValue;

			ev = new SensorEventMeasurePolar(sensorPoint, imageX, imageY, imageBase64Data);
		} else if (msg.getPayload().startsWith("EvMp")) {
			SensorPoint sensorPoint = null;
			RefObject<SensorPoint> ref_sensorPoint = new RefObject<SensorPoint>(sensorPoint);

			_GetMeasurePolarEventArgs(msg.getPayload(), ref_sensorPoint);
			sensorPoint = ref_sensorPoint.argValue;
			ev = new SensorEventMeasurePolar(sensorPoint);
		} else if (msg.getPayload().equals("a"))
		{
			// An exact "a" payload answers a pending ping: it completes and clears _SyncObj under
			// the lock and yields no event. With no ping pending it is only logged.
			synchronized (_Guard) {
				if (_SyncObj != null) {
					_SyncObj.SignalCompletion();
					_SyncObj = null;
				} else {
					_Logger.Warn(String.format("unexpectedly received %1$s on event channel", msg.getPayload()));
				}

			}
			ev = null;
		} else {
			ev = null;
			_Logger.Warn(String.format("unsupported event received: %1$s", msg.getPayload()));
		}
		return ev;
	}


	private InclinationPlaneState _GetInclinationPlaneState(String strEvent) {
		// The whole string must match, so "EvLev: 3" yields level 3 for
		// InclinationPlaneState.forValue. A level outside 1 to 6, or extra text, throws with the
		// string length as location.
		String strPattern1 = "EvLev[:]\\s+([123456])$";

		InclinationPlaneState inclinationPlaneState;

		Pattern re1 = Pattern.compile(strPattern1);
		Matcher m1 = re1.matcher(strEvent);

		if (!m1.matches()) {
			throw new ExceptionEventInterface(strEvent, strEvent.length());
		}

		int iLevel = Integer.valueOf(m1.group(1));

		inclinationPlaneState = InclinationPlaneState.forValue(iLevel);

		return inclinationPlaneState;
	}

	/**
	 * reads the side flag (s = sensor side, c = other side), the message kind (F = error,
	 * W = warning) and the decimal message code from this event.
	 */
	private void _GetSystemMessageArgs(String strEvent, RefObject<ESystemMessage> eSysMsg,
				RefObject<Integer> iErrorCode, RefObject<Boolean> bFromSensorSide) {
		// Example: "EvMsg: sF 123" gives sensor side true, ESystemMessage.Error and code 123. A
		// code too long for an int makes Integer.valueOf throw NumberFormatException.
		String strPattern1 = "EvMsg[:]\\s+([sc])([FW])\\s+(\\d+)$";

		Pattern re1 = Pattern.compile(strPattern1);
		Matcher m1 = re1.matcher(strEvent);

		if (!m1.matches()) {
			throw new ExceptionEventInterface(strEvent, strEvent.length());
		}

		if (m1.group(1).equals("s")) {
			bFromSensorSide.argValue = true;
		} else if (m1.group(1).equals("c")) {
			bFromSensorSide.argValue = false;
		} else {
			throw new ExceptionEventInterface(strEvent, strEvent.length());
		}

		if (m1.group(2).equals("F")) {
			eSysMsg.argValue = ESystemMessage.Error;
		} else if (m1.group(2).equals("W")) {
			eSysMsg.argValue = ESystemMessage.Warning;
		} else {
			throw new ExceptionEventInterface(strEvent, strEvent.length());
		}

		iErrorCode.argValue = Integer.valueOf(m1.group(3));
	}

	/**
	 * extracts the remote control key and its action (u = up, d = down).
	 */
	private void _GetRemoteControlKeyActionArgs(String strEvent, RefObject<RemoteControlKey> key,
			RefObject<ERemoteControlKeyAction> eAction) {
		// The space between number and action is optional, so "EvKey: 3d" and "EvKey: 3 d" both
		// yield key 3 with action Down.
		String strPattern1 = "EvKey[:]\\s+(\\d+)\\s*([ud])$";
		Pattern re1 = Pattern.compile(strPattern1);
		Matcher m1 = re1.matcher(strEvent);

		if (!m1.matches()) {
			throw new ExceptionEventInterface(strEvent, strEvent.length());
		}

		int iValue = Integer.parseInt(m1.group(1));

		key.argValue = new RemoteControlKey(iValue);

		if (m1.group(2).equals("u")) {
			eAction.argValue = ERemoteControlKeyAction.Up;
		} else if (m1.group(2).equals("d")) {
			eAction.argValue = ERemoteControlKeyAction.Down;
		} else {
			throw new ExceptionEventInterface(strEvent, strEvent.length() - 1);
		}
	}


	/**
	 * maps the line connection state of the event to a charge level value:
	 * 6 when connected, 5 when disconnected.
	 */
	private int _GetPowerLevel(String strEvent) {
		// The dot accepts exactly one arbitrary character after con or dis, so "EvLine: conX"
		// gives 6; anything else fails both patterns and throws.
		String strPattern1 = "EvLine[:]\\s+con.$";
		String strPattern2 = "EvLine[:]\\s+dis.$";
		Pattern re1 = Pattern.compile(strPattern1);
		Pattern re2 = Pattern.compile(strPattern2);
		int iActLevel;

		Matcher m1 = re1.matcher(strEvent);
		if (m1.matches()) {
			iActLevel = 6;
		} else {
			Matcher m2 = re2.matcher(strEvent);
			if (m2.matches()) {
				iActLevel = 5;
			} else {
				throw new ExceptionEventInterface(strEvent, strEvent.length() - 4);
			}
		}
		return iActLevel;
	}




	/**
	 * splits the event string after "EvPos:" and extracts the return code, and the motor which
	 * stopped.
	 */
	private void _GetPositionEventParams(String strEvent, RefObject<PositioningAxis> eAxis, RefObject<Integer> errorCode
				) {
		// The H or V sign goes to GetAxis and the last token to _GetReturnCode, so "EvPos: V @E12"
		// gives error code 12 and a trailing "!" gives 0.
		String strPattern1 = "^EvPos:\\s+([HV])\\s+(\\S+)$";

		Pattern re1 = Pattern.compile(strPattern1);
		Matcher m1 = re1.matcher(strEvent);

		if (!m1.matches()) {
			throw new ExceptionEventInterface(strEvent, 8);
		}

		eAxis.argValue = GetAxis(strEvent, m1.group(1));
		errorCode.argValue = _GetReturnCode(m1.group(2));
	}

	/**
	 * extracts result code after issue of "EvCal"
	 * f.e. "EvCal: !" when no error
	 */
	private void _GetCalibrationEventArgs(String strEvent, RefObject<Integer> errorCode) {
		// Example: "EvCal: @E7" gives error code 7; text that does not match throws with location
		// 8.
		String strPattern1 = "^EvCal:\\s+(\\S+)$";
		Pattern re1 = Pattern.compile(strPattern1);
		Matcher m1 = re1.matcher(strEvent);

		if (!m1.matches()) {
			throw new ExceptionEventInterface(strEvent, 8);
		}
		errorCode.argValue = _GetReturnCode(m1.group(1));
	}

	/**
	 * extracts all parameters returned by MeasurePolar and composes measuring point
	 * f.e. "EvMp: 21 308000 22 885000 23 0 24 0 31 50289 75 3"
	 */
	private void _GetMeasurePolarEventArgs(String strEvent, RefObject<SensorPoint> point) {
		// Splitting on space or colon with limit -1 keeps empty elements. The colon and the
		// following space produce an extra element at index 1, so tags sit at even indexes 2 to 12
		// and their values at odd indexes 3 to 13, giving 14 elements for the example above.
		String[] oSplit = strEvent.split("[ :]", -1);
		int iCountElements;
		boolean bRet;
		point.argValue = new SensorPoint();
		bRet = true;
		iCountElements = oSplit.length;
		// Fewer than 14 elements or a wrong tag fails, while extra trailing elements are ignored.
		if ((iCountElements < 14) || (!oSplit[0].equals("EvMp")) || (!oSplit[2].equals("21"))
					|| (!oSplit[4].equals("22")) || (!oSplit[6].equals("23")) || (!oSplit[8].equals("24"))
					|| (!oSplit[10].equals("31")) || (!oSplit[12].equals("75"))) {
			bRet = false;
		}
		if (bRet) {
			try {
				// Any exception from number parsing or from forValue is caught here and rethrown
				// below as ExceptionEventInterface.
				point.argValue._Hz = Double.parseDouble(oSplit[3]);
				point.argValue._V = Double.parseDouble(oSplit[5]);
				point.argValue._NiHz = Double.parseDouble(oSplit[7]);
				point.argValue._NiV = Double.parseDouble(oSplit[9]);
				point.argValue._Dist = Double.parseDouble(oSplit[11]);
				point.argValue._CompensatorState = InclinationPlaneState.forValue(Integer.parseInt(oSplit[13]));
				// The event text carries no serial number, so -1 is stored.
				point.argValue._SensorSerialNumber = -1;
			} catch (Exception e) {
				bRet = false;
			}
		}
		if (!bRet)   // bad event received
		{
			throw new ExceptionEventInterface(strEvent, 8);
		}
	}

	/**
	 * extracts all parameters returned by MeasurePolar and snapshot.
	 * f.e. "EvMpi: 21 308000 22 885000 23 0 24 0 31 50289 75 3 210 1456 211 972 204 imageDataBase64="
	 */
	private void _GetMeasurePolarWithImageEventArgs(String strEvent, RefObject<Double> imageX,
				RefObject<Double> imageY, RefObject<String> imageData, RefObject<SensorPoint> point) {
		// Uses the same layout as EvMp, extended by tags 210, 211 and 204 at indexes 14, 16 and
		// 18. Their values at 15, 17 and 19 give image x, image y and the image text, so at least
		// 20 elements are required.
		String[] oSplit = strEvent.split("[ :]", -1);
		int iCountElements;
		boolean bRet;
		bRet = true;
		iCountElements = oSplit.length;
		imageX.argValue = 0.0;
		imageY.argValue = 0.0;
		imageData.argValue = "";
		point.argValue = null;
		if ((iCountElements < 20) || (!oSplit[0].equals("EvMpi")) || (!oSplit[2].equals("21"))
					|| (!oSplit[4].equals("22")) || (!oSplit[6].equals("23")) || (!oSplit[8].equals("24"))
					|| (!oSplit[10].equals("31")) || (!oSplit[12].equals("75")) || (!oSplit[14].equals("210"))
					|| (!oSplit[16].equals("211")) || (!oSplit[18].equals("204"))) {
			bRet = false;
		}
		if (bRet) {
			point.argValue = new SensorPoint();
			try {
				point.argValue._Hz = Double.parseDouble(oSplit[3]);
				point.argValue._V = Double.parseDouble(oSplit[5]);
				point.argValue._NiHz = Double.parseDouble(oSplit[7]);
				point.argValue._NiV = Double.parseDouble(oSplit[9]);
				point.argValue._Dist = Double.parseDouble(oSplit[11]);
				point.argValue._CompensatorState = InclinationPlaneState.forValue(Integer.parseInt(oSplit[13]));
				point.argValue._SensorSerialNumber = -1;
				imageX.argValue = Double.parseDouble(oSplit[15]);
				imageY.argValue = Double.parseDouble(oSplit[17]);
                // An empty element makes substring throw, which is caught and reported as a bad
                // event.
                imageData.argValue = oSplit[19].substring(1, 1 + (oSplit[19].length() - 1));      // skip first character
			} catch (Exception e) {
				bRet = false;
			}
		}
		if (!bRet)   // bad event received
		{
			throw new ExceptionEventInterface(strEvent, 8);
		}
	}








	private int _GetReturnCode(String value)
	{
		int iRetCode;
		// "!" maps to 0, and anything else must be an @E code, e.g. "@E12" gives 12.
		if (!value.equals("!"))
		{
			iRetCode = _GetErrorCode(value);
		} else {
			iRetCode = 0;
		}
		return iRetCode;
	}


	/**
	 * helper function for retrieving the Disto axis from the event command
	 * f.e. 'H' or 'V'
	 */
	private PositioningAxis GetAxis(String strEvent, String strSign) {
		PositioningAxis eAxis;

		// Each axis's integer value is cast to a char and compared with the sign, so a match needs
		// those values to be character codes. A sign matching none throws with location 8.
		if (strSign.equals(String.valueOf(((char) PositioningAxis.Both.getValue())))) {
			eAxis = PositioningAxis.Both;
		} else if (strSign.equals(String.valueOf(((char) PositioningAxis.Horizontal.getValue())))) {
			eAxis = PositioningAxis.Horizontal;
		} else if (strSign.equals(String.valueOf(((char) PositioningAxis.Vertical.getValue())))) {
			eAxis = PositioningAxis.Vertical;
		} else {
			throw new ExceptionEventInterface(strEvent, 8);
		}
		return eAxis;
	}


	/**
	 * Retrieves the error code from the Disto return value. The string has to be composed as
	 * '@E' and a decimal number. It will a return value as an integer if it is
	 * a valid clean error string.
	 */
	private int _GetErrorCode(String retCode) {
		int i;
		// Anything other than @E followed by digits throws with location 0. Digits beyond int
		// range make parseInt throw NumberFormatException.
		String strPattern1 = "^@E(\\d+)$";
		Pattern re1 = Pattern.compile(strPattern1);
		Matcher m1 = re1.matcher(retCode);

		if (!m1.matches()) {
			throw new ExceptionEventInterface(retCode, 0);
		}

		i = Integer.parseInt(m1.group(1));

		return i;
	}


	/**
	 * receives a message from the event socket and forwards it to all interested parties
	 */
	@Override
	public boolean OnDataReceived(IConnectionManager cm, String chName)
	{
		// Runtime exceptions from reading or translating are logged and swallowed, and the method
		// returns true regardless.
		try {
			ReadEvents(cm, chName);
		} catch (RuntimeException exc) {
			_Logger.Error("error interpreting event!", exc);
		}

		return true;
	}


	private void _QueueEvent(ISensorEvent ev) {
		EventReceivedHandler evr;

		// Each call adds one event and removes one, so in single-threaded use the queue is empty
		// on entry and the removed event is the one just added.
		_EventQueue.offer(ev);

		// The handler is read into a local once, so the null check and the call use the same
		// handler even if EventReceived is reassigned meanwhile; its boolean result is ignored.
		evr = EventReceived;

		if (evr != null) {
			ev = _EventQueue.poll();

			evr.OnEventReceived(this, ev);
		}
		else {
			// Without a handler the event is removed and dropped after a warning.
			ev = _EventQueue.poll();
			_Logger.Warn(String.format("discarded queued event of type=%1$s", ev.getEventType().toString()));
		}
	}



}
