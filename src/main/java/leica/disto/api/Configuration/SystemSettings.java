package leica.disto.api.Configuration;

import java.util.HashMap;

/**
 * All settings are static and shared by every caller in the process; the setters change them for
 * all connections at once.
 */
public final class SystemSettings {
	private static final int _GetImageIntervalMs = 100;
	
	/*
	 * Timeout-time to measure polar when using Ld5plus.
	 */
	private static int _Ld5PlusMeasurePolarTimeout = 11000; 

	/**
	 * Not final, so it can be changed through setTcpTimeout at runtime; 8000 ms is 8 seconds.
	 */
	private static int _TcpTimeoutMs = 8000;
	private static final int _UdpTimeoutMs = 200;
	
	/**
	 * Commands and events use two separate TCP ports, 22222 and 22223.
	 */
	private static final int _TcpCmdPort = 22222;
	private static final int _TcpEvtPort = 22223;
	private static final String _IpAddressRndis = "192.168.86.81";	
	private static String _IpAddressWlan = "192.168.87.81";

	/**
	 * replace udp command port.
	 */
	private static int _UdpCmdPort = 22222;
	/**
	 * Key is Disto API remote control key name like "Right". Value is the corresponding internal
	 * Disto key value.
	 */
	private final static HashMap<String, Integer> _RemoteControlKeyMapping = new HashMap<String, Integer>();


	private static final String _PeerID = "Leica.Disto-Sensor";
	private static final boolean _SensorInitEnabled = true;
	/**
	 * 5 * 1000 ms is 5 seconds; for 3DD the default 30 * 1000 ms is 30 seconds.
	 */
	private static int _GetDataIntervalMsLD5Plus = 5 * 1000;
	private static int _GetDataIntervalMs3DD = 30 * 1000;
	//Threadingtimeout in MS 
	private static int threadingTime = 0;

	static {
		// Keys are case sensitive, so a lookup for "up" finds nothing.
		_RemoteControlKeyMapping.put("Up", 0x1);
		_RemoteControlKeyMapping.put("Down", 0x2);
		_RemoteControlKeyMapping.put("Right", 0x3);
		_RemoteControlKeyMapping.put("Left", 0x4);
		_RemoteControlKeyMapping.put("Dist", 0x5);
	}
	/**
	 * retrieve time-out for measuring polar in milliseconds
	 */
	public static int Ld5PlusMeasurePolarTimeout()
	{
		return _Ld5PlusMeasurePolarTimeout;
	}

	/**
	 * returns the mapping of remote control key names to internal Disto key values
	 */
	public static HashMap<String, Integer> getRemoteControlKeyMapping()
	{
		// Returns the shared map itself, so a caller that changes it changes the mapping for
		// everyone.
		return _RemoteControlKeyMapping;
	}

	/**
	 * gets the Disto's ip address in WLAN mode.
	 */
	public static String getIpAddressWlan()
{
		return _IpAddressWlan;
	}

	/**
	 * gets or sets the time-out for a TCP connection to wait for a server in milliseconds
	 */
	public static int getTcpTimeout()
{
		return _TcpTimeoutMs;
	}
	/**
	 * The value is stored as given, with no range check; zero or a negative value reaches callers
	 * unchanged.
	 */
	public static void setTcpTimeout(int value)
	{
		_TcpTimeoutMs = value;
	}

	/**
	 * gets the default time-out for a UDP command in milliseconds
	 */
	public static int getUdpTimeout()
{
		return _UdpTimeoutMs;
	}

	/**
	 * gets or sets the udp port to use for command transmission over udp
	 */
	public static int getUdpCmdPort()
{
		return _UdpCmdPort;
	}
	public static void setUdpCmdPort(int value)
	{
		_UdpCmdPort = value;
	}

	/**
	 * gets the tcp port where the sensor listens for incoming commands and sends reply events on
	 */
	public static int getTcpCmdPort()
{
		return _TcpCmdPort;
	}

	/**
	 * gets the tcp port where the sensor sends events on
	 */
	public static int getTcpEvtPort()
{
		return _TcpEvtPort;
	}

	/**
	 * gets the default ip address of the Disto's RNDIS interface.
	 */
	public static String getIpAddressRndis()
{
		return _IpAddressRndis;
	}

	/**
	 * gets the peer ID of the sensor. The Peer ID is an NBTS name of arbitrary length
	 */
	public static String getPeerID()
{
		return _PeerID;
	}

		/**
		 * enables init of sensor
		 */
		public static boolean getSensorInitEnabled()
		{
			return _SensorInitEnabled;
		}

		/**
		 * gets or sets the time between GetInclinationPlane commands.
		 * By default:5 seconds
		 */
		public static int  getGetDataIntervalLD5Plus()
		{
			return _GetDataIntervalMsLD5Plus;
		}
		public static void  setGetDataIntervalLD5Plus(int value)
		{
			_GetDataIntervalMsLD5Plus = value;
		}

		
		/**
		 *time between getinfocommands
		 * */
		public static int  get_GetDataIntervalMs3DD()
		{
			return _GetDataIntervalMs3DD;
		}
		public static void set_GetDataIntervalMs3DD(int value)
		{
			_GetDataIntervalMs3DD = value;
		}
		public static void setThreadingTime(int threadingTime)
		{
			SystemSettings.threadingTime = threadingTime;
		}
		public static int getThreadingTime() 
		{
			return threadingTime;
		}

		/*
		 * time between GetCameraCommands
		 */
		
		public static int getGetImageInterval()
		{
			return _GetImageIntervalMs;
		}
	
}
