/*
 * Simulates a device's command replies: Execute switches on the command kind and builds a Message
 * whose text is a fixed acknowledgement (a short prefix followed by "!"), a canned measurement, or
 * a randomly generated value. GetValue reads the data identifier from the first value parameter
 * and answers "get: <id>:<value>". It takes network settings from SystemSettings and draws most
 * other values from a fresh Random. SetValue and several other commands only read their parameters
 * before acknowledging. PIN and PUK requests go to two private builders, and the angle, polar and
 * absolute or relative positioning commands pause for half a second before answering.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.Communication.Message;
import leica.disto.api.Configuration.SystemSettings;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.EPinAction;
import leica.disto.api.HardwareInterface.EPukAction;
import leica.disto.api.HardwareInterface.SensorSubsystem;

/**
 * Command that answers with canned or random responses instead of talking to a device.
 */
public class CCmdTest extends CCmd
{
	
	/**
	 * Passes positional value parameters to CCmd; Execute reads them by index, so commands such as
	 * Pin, Puk, GetValue or the calibration commands need at least one entry.
	 */
	public CCmdTest(String cmdStr, ECommand cmd, ArrayList<CToken> valueParams)
	{
		super(cmdStr, cmd, valueParams);
	}
	
	/**
	 * Keyed data parameters are what the SetValue branch iterates over.
	 */
	public CCmdTest(String cmdStr, ECommand cmd, HashMap<EDataIdentifier, CToken> dataParams)
	{
		super(cmdStr, cmd, dataParams);
	}
	
	public CCmdTest(String cmdStr, ECommand cmd, String name)
	{
		super(cmdStr, cmd, name);
	}
	
	/**
	 * Supplies an empty value-parameter list, so any branch that calls getValueParams().get(0)
	 * throws IndexOutOfBoundsException for a command built this way.
	 */
	public CCmdTest(String cmdStr, ECommand cmd)
	{
		super(cmdStr, cmd, new ArrayList<CToken>());
	}
	
	/**
	 * Every branch, including both default cases, assigns msg, so the result is non-null unless a
	 * parameter read or enum lookup throws first.
	 */
	@Override
	public Message Execute(StateMachineContext asc)
	{
		EDataIdentifier id;
		EPinAction pinAction;
		EPukAction pukAction;
		Message msg = null;
		StringBuilder response;
		// -1 marks that no index parameter was given; it is replaced only when a second value
		// parameter exists.
		int idx = -1;
		
		switch (getCommand()) {
		case Ping:
			msg = new Message("a: !", "");
			break;
			
		case Pin:
			// The first value parameter is read as a single character and mapped to the PIN
			// action; an optional second parameter is read as an int index.
			pinAction = EPinAction.forValue(getValueParams().get(0).GetCharValue());
			if (getValueParams().size() > 1) {
				idx = getValueParams().get(1).GetIntValue();
			}
			msg = GetPinResponse("", pinAction, idx);
			break;
			
		case Puk:
			// Same parameter layout as Pin, but the character maps to a PUK action.
			pukAction = EPukAction.forValue(getValueParams().get(0).GetCharValue());
			if (getValueParams().size() > 1) {
				idx = getValueParams().get(1).GetIntValue();
			}
			msg = GetPukResponse("", pukAction, idx);
			break;
			
		case SaveUserCalibration:
			// The subsystem number is converted, but the reply text does not depend on it; the
			// call still requires a first value parameter.
			SensorSubsystem.forValue(getValueParams().get(0).GetIntValue());
			msg = new Message("suc: !", "");
			break;
			
		case ResetUserCalibration:
			SensorSubsystem.forValue(getValueParams().get(0).GetIntValue());
			msg = new Message("ruc: !", "");
			break;
			
		case GetValue:
			
			// The numeric identifier both selects the branch below and is echoed back in the
			// reply.
			id = EDataIdentifier.forValue(getValueParams().get(0).GetIntValue());
			response = new StringBuilder("get: ");
			// A new Random is created on each call, so repeated GetValue requests for the same
			// identifier can return different values.
			Random rand = new Random();
			switch (id) {
			case IpAddr:
			{
				// Each branch echoes the requested identifier's number before the colon; for
				// example, an identifier value of 5 gives a reply beginning "get: 5:".
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				// Text values are marked with a leading "#", here followed by the WLAN IP address
				// held in SystemSettings.
				response.append(":" + "#");
				response.append(SystemSettings.getIpAddressWlan());
			}
				break;
			case TcpCmdPort:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(SystemSettings.getTcpCmdPort());
			}
				break;
			case TcpEvtPort:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(SystemSettings.getTcpEvtPort());
			}
				break;
			case UdpCmdPort:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(SystemSettings.getUdpCmdPort());
			}
				break;
			case SetIp:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				// The reply is always the constant "0" and does not depend on any stored setting.
				response.append(":" + "0");
				
			}
				break;
			case Text1:
			case Text2:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":" + "#");
				// The enum constant's name is the text returned, for example "#Text1" after the
				// identifier.
				response.append(id.name());
			}
				break;
			case RTime:
			case HTime:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// "%e" formats nextDouble, which lies in [0,1); for example, 0.5 becomes
				// "5.000000e-01". String.format uses the default locale, so the decimal separator
				// can differ.
				response.append(String.format("%e", rand.nextDouble()));
			}
				break;
			case SN:
			case Device:
			case PcbNr:
			case Rev:
			case Equipment:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// nextInt(999999999) yields 0 through 999999998.
				response.append(rand.nextInt(999999999));
			}
				break;
			case SwName:
			case SwVers:
			case PDate:
			case UblVers:
			case UbootVers:
			case KernelVers:
			case UblVersion:
			case UbootVersion:
			case KernelVersion:
			case EdmVersion:
			case WlanCard:
			case WlanFreq:
			case WlanEssid:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append("#");
				response.append(id.name());
			}
				break;
			case VRange:
			case VIndTk:
			case VInd:
			case CollTk:
			case Coll20:
			case HzOffset:
			case TiltAxis:
			case RefT:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(String.format("%e", rand.nextDouble()));
			}
				break;
			case DOffset:
			case AOffset:
			case AddConst:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(String.format("%e", rand.nextDouble()));
			}
				break;
			case WlanChannel:
			case WlanChn:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// nextInt(10) yields 0..9, and adding one gives 1..10; for example, a draw of 9 is
				// reported as 10.
				int tmp = rand.nextInt(10);
				tmp += 1;
				response.append(new Integer(tmp).toString());
			}
				break;
			case UsbKpIdle:
			case WlanKpIdle:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// nextInt(7195) yields 0..7194, so the reported value lies in 5..7199.
				int tmp = rand.nextInt(7195);
				tmp += 5;
				response.append(new Integer(tmp).toString());
			}
				break;
			case UsbKpInt:
			case WlanKpInt:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// Yields 0..98 before the increment, giving 1..99.
				int tmp = rand.nextInt(99);
				tmp += 1;
				response.append(new Integer(tmp).toString());
			}
				break;
			case UsbKpCnt:
			case WlanKpCnt:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// Yields 0..8 before the increment, giving 1..9.
				int tmp = rand.nextInt(9);
				tmp += 1;
				response.append(new Integer(tmp).toString());
			}
				break;
			case UsbKpAct:
			case WlanKpAct:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				int tmp = rand.nextInt(1);
				response.append(new Integer(tmp).toString());
			}
				break;
			case LedSe:
			case LedW:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append("0");
			}
				break;
			case SwIncl:
			case SwTemp:
			case SwColl:
			case SwTiltAxis:
			case SwOffset:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(rand.nextInt(1));
			}
				break;
			case CamGain:
			case CamExp:
			case UsrCamLasX:
			case UsrCamLasY:
			case CamRelR:
			case CamRelG1:
			case CamRelG2:
			case CamRelB:
			case LevExp:
			case CamRefTemp:
			case LevLibX:
			case LevLibY:
			case LevRoi:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(String.format("%e", rand.nextDouble()));
			}
				break;
			case UsrVInd:
			case UsrColl:
			case UsrTiltAxis:
			case TiltXBigZero:
			case TiltYBigZero:
			case TiltLTempSlope:
			case TiltQTempSlope:
			case TiltRefTemp:
			case TiltBubExposure:
			case TiltPlaneThresh:
			case TiltTNormal:
			case TiltTFast:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(String.format("%e", rand.nextDouble()));
			}
				break;
			case TiltTempCompEnabled:
			case TiltSensitivityMode:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				// nextInt(2) gives either 0 or 1.
				response.append(rand.nextInt(2));
			}
				break;
			case CamLasX:
			case CamLasY:
			case CamLasXTk:
			case CamLasYTk:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(String.format("%e", rand.nextDouble()));
			}
				break;
			case HzMotRc:
			case VMotRc:
			case PpmA:
			case PpmU:
			{
				response.append(new Integer(getValueParams().get(0).GetIntValue()).toString());
				response.append(":");
				response.append(rand.nextInt(999999999));
			}
				break;
			default:
				// Identifiers without a case get this fixed code directly after "get: ", with no
				// identifier number echoed.
				response.append("@E0996");
				break;
			}
			msg = new Message(response.toString(), "");
			break;
			
		case SetValue:
			// Only reads each value; nothing is stored.
			for (Map.Entry<EDataIdentifier, CToken> entry : getDataParams().entrySet()) {
				id = entry.getKey();
				switch (id) {
				case Text1:
				case Text2:
					entry.getValue().GetStringValue();
					break;
				case Coll20:
				case HzOffset:
					entry.getValue().GetDoubleValue();
					break;
				case RefT:
					entry.getValue().GetDoubleValue();
					break;
				case WlanKpCnt:
				case WlanKpIdle:
				case WlanKpInt:
				case WlanKpAct:
				case UsbKpCnt:
				case UsbKpIdle:
				case UsbKpInt:
				case UsbKpAct:
				case WlanChn:
				case PpmA:
				case PpmU:
					entry.getValue().GetIntValue();
					break;
				case SetIp:
					entry.getValue().GetIntValue();
					break;
				case TiltTempCompEnabled:
				case TiltSensitivityMode:
					entry.getValue().GetIntValue();
					break;
				case PDate:
					entry.getValue().GetStringValue();
					break;
				case SN:
				case Rev:
				case Device:
				case PcbNr:
				case Equipment:
					entry.getValue().GetIntValue();
					break;
				case AOffset:
				case DOffset:
				case AddConst:
				case VInd:
				case VRange:
				case VIndTk:
				case CollTk:
				case TiltAxis:
					entry.getValue().GetDoubleValue();
					break;
				case SwIncl:
				case SwTemp:
				case SwColl:
				case SwTiltAxis:
				case SwOffset:
					entry.getValue().GetIntValue();
					break;
				case UsrVInd:
				case UsrColl:
				case UsrTiltAxis:
				case TiltLTempSlope:
				case TiltQTempSlope:
				case TiltXBigZero:
				case TiltYBigZero:
				case TiltBubExposure:
				case TiltPlaneThresh:
				case TiltTNormal:
				case TiltTFast:
					entry.getValue().GetDoubleValue();
					break;
				case WlanChannel:
					entry.getValue().GetIntValue();
					break;
				case CamGain:
				case CamExp:
				case CamRelR:
				case CamRelG1:
				case CamRelG2:
				case CamRelB:
				case CamLasXTk:
				case CamLasYTk:
				case CamRefTemp:
				case CamLasX:
				case CamLasY:
				case UsrCamLasX:
				case UsrCamLasY:
				case LevExp:
				case LevLibX:
				case LevLibY:
				case LevRoi:
					entry.getValue().GetDoubleValue();
					break;
				case MotWhile:
					entry.getValue().GetIntValue();
					break;
				default:
					break;
				}
			}
			// The acknowledgement is the same whatever entries were present, including an empty
			// map.
			msg = new Message("set: !", "");
			break;
		
		case ImageZoom:
		{
			msg = new Message("iz: !", "");
		}
		break;
		case ImageBrightness:
		{
			msg = new Message("ib: !", "");
		}
		break;
		case LaserMode:
		{
			msg = new Message("la: !", "");
		}
		break;
		case LevelMode:
		{
			// The first parameter must exist and is read as a string, but the reply does not vary
			// with it.
			getValueParams().get(0).GetStringValue();
			msg = new Message("lm: !", "");
		}
		break;
		
		case MeasureIncline:
		{
			// Identifier numbers come from the enum, while the value after each colon is a fixed
			// literal, so every call returns the same text.
			String s1 = new Integer(EDataIdentifier.IHz.getValue()).toString();
			String s2 = new Integer(EDataIdentifier.ILen.getValue()).toString();
			String s3 = new Integer(EDataIdentifier.ICross.getValue()).toString();
			String s4 = new Integer(EDataIdentifier.IState.getValue()).toString();
			msg = new Message("mi: " + s1 + ":1.00073e-1 " + s2 + ":2.98701e-2 " + s3 + ":2.00456e1" + " " + s4 + ":5", "");
		}
		break;
		
		case MeasureAngle:
		{
			// Blocks the calling thread for about 500 ms before replying; if interrupted, the
			// stack trace is printed and the reply is still built.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String s1 = new Integer(EDataIdentifier.Hz.getValue()).toString();
			String s2 = new Integer(EDataIdentifier.V.getValue()).toString();
			String s3 = new Integer(EDataIdentifier.NiHz.getValue()).toString();
			String s4 = new Integer(EDataIdentifier.NiV.getValue()).toString();
			String s5 = new Integer(EDataIdentifier.IState.getValue()).toString();
			// Fixed readings for Hz, V, NiHz, NiV and IState, space-separated as identifier:value
			// pairs.
			msg = new Message("ma: " + s1 + ":3.14073e-2 " + s2 + ":0.98701e0 " + s3 + ":3.14073e-2 " + s4 + ":0.98701e0" + " " + s5 + ":5", "");
		}
		break;
		
		case MeasurePolar:
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String s1 = new Integer(EDataIdentifier.Hz.getValue()).toString();
			String s2 = new Integer(EDataIdentifier.V.getValue()).toString();
			String s3 = new Integer(EDataIdentifier.NiHz.getValue()).toString();
			String s4 = new Integer(EDataIdentifier.NiV.getValue()).toString();
			String s5 = new Integer(EDataIdentifier.Dist.getValue()).toString();
			String s6 = new Integer(EDataIdentifier.IState.getValue()).toString();
			// Extends the angle reply with a Dist reading placed before the IState entry.
			msg = new Message("mp: " + s1 + ":3.14073e-2 " + s2 + ":0.98701e0 " + s3 + ":3.14073e-2 " + s4 + ":0.98701e0" + " " + s5 + ":2.00456e1 " + s6 + ":5", "");
		}
		break;
		
		case PositionVelocity:
		{
			msg = new Message("pv: !", "");
		}
		break;
		case PositionDirection:
		{
			msg = new Message("pd: !", "");
		}
		break;
		case PositionGo:
		{
			msg = new Message("pg: !", "");
		}
		break;
		case PositionStop:
		{
			msg = new Message("ps: !", "");
		}
		break;
		case GetMotorStatus:
		{
			// The prefix is taken from the command string this instance was built with, unlike the
			// fixed prefixes elsewhere; only the error reply uses a literal "gms: ".
			response = new StringBuilder(getCommandStr());
			response.append(": ");
			// "H" maps to HzMotStat and "V" to VMotStat, while "B" gives both pairs separated by a
			// space, each reported as 0. A null string makes the switch throw
			// NullPointerException.
			String motor = getValueParams().get(0).GetStringValue();
			switch (motor)
			{
				case "H":
					response.append(new Integer(EDataIdentifier.HzMotStat.getValue()).toString()).append(":0");
					msg = new Message(response.toString(), "");
					break;
				case "V":
					response.append(new Integer(EDataIdentifier.VMotStat.getValue()).toString()).append(":0");
					msg = new Message(response.toString(), "");
					break;
				case "B":
					response
							.append(new Integer(EDataIdentifier.HzMotStat.getValue()).toString()).append(":0")
							.append(" ")
							.append(new Integer(EDataIdentifier.VMotStat.getValue()).toString()).append(":0")
					;
					msg = new Message(response.toString(), "");
					break;
				default:
					msg = new Message("gms: " + "@E0998", "");
			}
		}
		break;
		case PositionAbsolute:
		{
			// Same 500 ms delay and interrupt handling as the measurement branches.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			msg = new Message("pa: !", "");
		}
		break;
		case PositionRelative:
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			msg = new Message("pr: !", "");
		}
		break;
		case GetTemperature:
		{
			String s1 = new Integer(EDataIdentifier.HzTemp.getValue()).toString();
			String s2 = new Integer(EDataIdentifier.VTemp.getValue()).toString();
			String s3 = new Integer(EDataIdentifier.EdmTemp.getValue()).toString();
			// Three fixed temperature pairs for HzTemp, VTemp and EdmTemp, in that order.
			msg = new Message("gt: " + s1 + ":1.9e1 " + s2 + ":2.0e1 " + s3 + ":2.1e1", "");
		}
		break;
		case GetBattery:
		{
			String s1 = new Integer(EDataIdentifier.BatV.getValue()).toString();
			String s2 = new Integer(EDataIdentifier.BatS.getValue()).toString();
			// Fixed BatV and BatS values returned on every call.
			msg = new Message("gb: " + s1 + ":1.8e1 " + s2 + ":6", "");
		}
		break;
		
		default:
			// Commands without a branch get this bare code, with no command prefix.
			msg = new Message("@E0999", "");
			break;
			
		}
		
		return msg;
	}
	
	/**
	 * Builds a "pin: " reply: Get returns the Pin identifier with the fixed value "0000", and
	 * Status returns the PinState identifier with 0. Set, Check and any other action reply "!".
	 * The cmd argument becomes the Message's second argument; Execute always passes "".
	 */
	private Message GetPinResponse(String cmd, EPinAction pinAction, int idx)
	{
		StringBuilder builder = new StringBuilder("pin: ");
		switch (pinAction)
		{
			case Get:
				builder.append(EDataIdentifier.Pin.getValue());
				builder.append(":");
				builder.append("0000");
				break;
			case Status:
				builder.append(EDataIdentifier.PinState.getValue());
				builder.append(":");
				builder.append(0);
				break;
			case Set:
			case Check:
				builder.append("!");
				break;
			default:
				builder.append("!");
				break;
		}
		
		return new Message(builder.toString(), cmd);
	}
	
	/**
	 * Works like the PIN builder, but Get returns the Puk identifier with "10000000". Because
	 * there is no Status case, every action other than Get replies "puk: !".
	 */
	private Message GetPukResponse(String cmd, EPukAction pukAction, int idx)
	{
		StringBuilder builder = new StringBuilder("puk: ");
		switch (pukAction)
		{
			case Get:
				builder.append(EDataIdentifier.Puk.getValue());
				builder.append(":");
				builder.append("10000000");
				break;
			case Set:
			case Check:
				builder.append("!");
				break;
			default:
				builder.append("!");
				break;
		}
		
		return new Message(builder.toString(), cmd);
	}
}
