/*
 * Reads a single value out of a reply token and stores it as one boxed object, picking the token
 * accessor from the data identifier. Identifiers are grouped by type: doubles, integers, 16-bit
 * unsigned values, strings, and a face value converted to VerticalAxisFace. Each Consolidate call
 * replaces the stored value, and GetResult returns it without clearing. Identifiers outside every
 * group are rejected with ExceptionCommandInterface.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.VerticalAxisFace;

public class CGenericBuilder implements IResultBuilder 
    {
    	/**
    	 * Unlike the other builders, this does not clear the value, so repeated calls return the
    	 * same object; before any Consolidate it returns null.
    	 */
    	@Override
        public final Object GetResult()
        {            
            return _Value;
        }
        
    	@Override
        public final void Consolidate(EDataIdentifier id, CToken token) 
        {
            // With several tokens in one reply only the last one survives, because each case
            // overwrites _Value.
            switch(id)
            {
                // Every identifier from here down to the comment below is stored as a Double taken
                // from GetDoubleValue.
                case HTime:
                case RTime:
                case Dist:
                case VIndTk:
                case CollTk:
                case RefT:
                case VInd:
                case VRange:
                case Coll20:
                case TiltAxis:
                case HzOffset:
                case AOffset:
                case DOffset:
                case AddConst:
                case UsrVInd:
                case UsrColl:
                case UsrTiltAxis:
                case TiltLTempSlope:
                case TiltQTempSlope:
                case TiltRefTemp:
                case TiltXBubZero:
                case TiltYBubZero:
                case TiltXBigZero:
                case TiltYBigZero:
                case TiltBubExposure:
                case TiltPlaneThresh:
                case TiltTNormal:
                case TiltTFast:
                case TiltQ00:
                case TiltQ01:
                case TiltQ02:
                case TiltQ10:
                case TiltQ11:
                case TiltQ12:
                case TiltQ20:
                case TiltQ21:
                case TiltQ22:
                case TiltLightX:
                case TiltLightY:
                case TiltMu00:
                case TiltMu01:
                case TiltRho:
                case TiltK01:
                case TiltK02:
                case TiltK03:
                case TiltK04:
                case TiltK05:
                case TiltK06:
                case TiltK07:
                case TiltK08:
                case TiltK09:
                case TiltK10:
                case TiltK11:
                case TiltK12:
                case TiltK13:
                case TiltK14:
                case TiltK15:
                case TiltK16:
                case TiltK17:
                case TiltK18:
                case TiltK19:
                case TiltK20:
                case TiltSkal:
                case TiltBigCTol:
                case TiltUpExposure:
                case TiltBubSize20:
                case TiltBubSIzeAct:
                case TiltNCal:
                case TiltNDamage:
                case TiltRcCounter:
                case TiltFQ00:
                case TiltFQ01:
                case TiltFQ02:
                case TiltFQ10:
                case TiltFQ11:
                case TiltFQ12:
                case TiltFQ20:
                case TiltFQ21:
                case TiltFQ22:
                case TiltSelfCalTol:
                case TiltSelfCalMax:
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

                	// These ids are read as doubles; an integer token is widened.
                	_Value = token.GetDoubleValue();
                	break;
                
                // Ports, identifiers, counters, switches, Pin, Puk and PinState are all stored as
                // Integer values from GetIntValue.
                case TcpCmdPort:
                case TcpEvtPort:
                case UdpCmdPort:
                case SetIp:
                case SN:
                case Device:
                case PcbNr:
                case Rev:
                case Equipment:
                case AutoHalt:
                case WlanChn:
                case WlanChannel:
                case UsbKpIdle:
                case UsbKpInt:
                case UsbKpCnt:
                case UsbKpAct:
                case WlanKpIdle:
                case WlanKpInt:
                case WlanKpCnt:
                case WlanKpAct:
                case HzMotRc:
                case VMotRc:
                case PpmA:
                case PpmU:
                case SwIncl:
                case SwTemp:
                case SwColl:
                case SwTiltAxis:
                case SwOffset:
                case TiltTempCompEnabled:
                case TiltHCenter:
                case TiltHCenterSet:
                case TiltBlockBigC:
                case TiltBlockStart:
                case TiltSensitivityMode:
				case Pin:
				case Puk:
                case PinState:

                	_Value = token.GetIntValue();
                	break;
                
                // These two identifiers use the token's unsigned 16-bit accessor, so the stored
                // type is whatever GetUInt16Value returns.
                case LedSe:
                case LedW:

                	_Value = token.GetUInt16Value();
                	break;
                // Text fields are stored unchanged as the token's string value.
                case IpAddr:
                case Text1:
                case Text2:
                case SwName:
                case SwVers:
                case PDate:
                case UblVers:
                case UbootVers:
                case KernelVers:
                case EdmVersion:
                case WlanCard:
                case WlanFreq:
                case WlanEssid:
                case UblVersion:
                case UbootVersion:
                case KernelVersion:

                	_Value = token.GetStringValue();
                	break;
                
                // The integer token is mapped through VerticalAxisFace.forValue, so the result is
                // an enum value, not a number.
                case Face:

                	_Value = VerticalAxisFace.forValue(token.GetIntValue()); 
                	break;
                
                // Any identifier not listed above throws with the identifier's name and position
                // 0.
                default:
                    throw new ExceptionCommandInterface(id.name(), 0);
            }
        }
        
        /**
         * Holds the value from the most recent Consolidate call; it stays null until one succeeds.
         */
        private Object _Value;
    }
