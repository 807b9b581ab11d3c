/*
 * Builds short text commands for a device, sends them over TCP and returns a sync object for the
 * reply, and also parses replies and incoming commands. Each request method marshals its arguments
 * into a Message whose payload is a command word, then encoded arguments, tagged with the
 * connection name; Exec sends it through the forwarder and asks the receiver for an asynchronous
 * reply. Translate turns a reply payload into a Response through the parser. An interpreter made
 * from a listener registers itself as the receiver's handler, so incoming commands are translated,
 * executed and answered through OnMessageReceived.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.AsyncSubsystem.SyncObjectTyped;
import leica.disto.api.Communication.CConnector;
import leica.disto.api.Communication.CTcpForwarder;
import leica.disto.api.Communication.CTcpListener;
import leica.disto.api.Communication.CTcpReceiver;
import leica.disto.api.Communication.IForwarder;
import leica.disto.api.Communication.IReceiver;
import leica.disto.api.Communication.Message;
import leica.disto.api.Communication.MessageReceivedHandler;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.EPinAction;
import leica.disto.api.HardwareInterface.EPukAction;
import leica.disto.api.HardwareInterface.ImageBrightness;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageResolution;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorSubsystem;
import leica.disto.api.Logging.ILog;

import java.util.Locale;

/**
A command interpreter over TCP.
*/
public class CCommandInterpreter implements MessageReceivedHandler
    {   
        /**
         * Set only by the client constructor; Exec uses it to reach the connector's monitor, and
         * it stays null for listener-based interpreters.
         */
        private CConnector _Connector = null;
        
        /**
         * Shared start of both public constructors: it builds the parser from the factory, while
         * the forwarder and receiver are left for the calling constructor to create.
         */
        private CCommandInterpreter(ILog Logger, String name, ICommandFactory CmdFactory)
        {
        	_ConnectionName = name;
            _Parser = new CParser(CmdFactory);
            _Logger = Logger;
        }

        public final String getConnectionName()
        {
        	return _ConnectionName;
        }
        /**
         * Used as the channel name of every outgoing message and stamped onto the responses that
         * OnMessageReceived sends back.
         */
        private String _ConnectionName;

        /**
        Constructor for a TCP client connection.
        @param connection TCP client connection 
        @param CmdFactory Factory to customize Request and Response types.
        */
        public CCommandInterpreter(ILog Logger, String name, CConnector connection, ICommandFactory CmdFactory)
        {
        	this(Logger, name, CmdFactory);
            _Forwarder = new CTcpForwarder(Logger, connection);
            _Receiver = new CTcpReceiver(Logger, name, connection);
            // Unlike the listener constructor, this one keeps the connector and does not register
            // this object as the receiver's message handler.
            _Connector = connection;
        }
        
        public CCommandInterpreter(ILog Logger, String name, CTcpListener listener, ICommandFactory CmdFactory)
        {
            this(Logger, name, CmdFactory);
            
            // After creating its forwarder and receiver from the listener, the receiver is given
            // this object as its handler, so requests arriving on the listener reach
            // OnMessageReceived.
            _Forwarder = new CTcpForwarder(Logger, listener);
            _Receiver = new CTcpReceiver(Logger, name, listener);
            ((CTcpReceiver)_Receiver).MessageReceived = this;
        }

        /**
         * Both constructors create a CTcpReceiver, so the cast holds; the receiver is disposed
         * before its handler is cleared.
         */
        public final void Dispose()
        {
        	((CTcpReceiver)_Receiver).Dispose();
        	((CTcpReceiver)_Receiver).MessageReceived = null;
        }
    	
        /**
         * Each of these setters sends a two-letter command, a space and the mode value as one
         * character (see the matching Marshal overload).
         */
        public final SyncObjectTyped<Message> SetLevelMode(LevelMode mode)
        {
            return this.Exec(Marshal(mode));
        }
        
        public final SyncObjectTyped<Message> SetLaserMode(LaserMode mode)
        {
            return this.Exec(Marshal(mode));
        }

        public final SyncObjectTyped<Message> SetImageMode(ImageMode mode)
        {
            return this.Exec(Marshal(mode));
        }
        
        public final SyncObjectTyped<Message> SetImageBrightness(ImageBrightness brigthness)
        {
            return this.Exec(Marshal(brigthness));
        }
      
        public final SyncObjectTyped<Message> SetImageZoom(ImageZoom zoom)
        {
            return this.Exec(Marshal(zoom));
        }

        /**
         * Payload is "is", a space and the resolution value as a character.
         */
        public final SyncObjectTyped<Message> ImageSnap(ImageResolution resolution)
        {
            return this.Exec(Marshal("is", resolution));
        }
       
        /**
         * Payload is "get " followed by the identifier's numeric value in decimal.
         */
        public final SyncObjectTyped<Message> GetValue(EDataIdentifier id)
    	{
            return this.Exec(Marshal(new StringBuilder("get "), id));
    	}
		
        /**
         * These requests take no arguments and send only their short command text.
         */
        public final SyncObjectTyped<Message> GetFace()
        {
            return Exec(new Message("gf", _ConnectionName));
        }
       
        public final SyncObjectTyped<Message> MeasureIncline()
		{
            return Exec(new Message("mi", _ConnectionName));
		}

        public final SyncObjectTyped<Message> MeasureAngle()
		{
            return Exec(new Message("ma", _ConnectionName));
		}

        public final SyncObjectTyped<Message> MeasurePolar()
		{
            return Exec(new Message("mp", _ConnectionName));
		}
     
        
        /**
         * PIN and PUK requests carry the number only for Set and Check actions; see the matching
         * Marshal overloads.
         */
        public final SyncObjectTyped<Message> Pin(EPinAction action, int pin)
    	{
		    return Exec(Marshal(action, pin));
    	}
        
        public final SyncObjectTyped<Message> Puk(EPukAction action, int puk)
        {
        	return Exec(Marshal(action, puk));
        }

        public final SyncObjectTyped<Message> SetPositionDirection(PositioningAxis axis, PositioningDirection direction)
        {
        	return Exec(Marshal(axis, direction));
        }
        
        public final SyncObjectTyped<Message> SetPositionVelocity(PositioningAxis axis, int velocity)
        {
        	return Exec(Marshal(axis, velocity));
        }
        
        /**
         * The axis value is cast to a character and appended after "pg ", the same encoding the
         * Marshal overloads use for axes.
         */
        public final SyncObjectTyped<Message> PositionGo(PositioningAxis axis)
        {
        	// TODO: make better marshalling
        	return Exec(new Message("pg " + (char)axis.getValue(), _ConnectionName));
        }
        
        public final SyncObjectTyped<Message> PositionStop(PositioningAxis axis)
        {
        	// TODO: make better marshalling
        	return Exec(new Message("ps " + (char)axis.getValue(), _ConnectionName));
        }

        /**
         * Payload is "gms " followed by the axis character.
         */
        public final SyncObjectTyped<Message> GetMotorStatus(PositioningAxis axis)
        {
        	return Exec(Marshal(new StringBuilder("gms "), axis));
        }
        
        public final SyncObjectTyped<Message> GetBatteryState()
        {
        	return Exec(new Message("gb", _ConnectionName));
        }
        
        public final SyncObjectTyped<Message> GetTemperatures()
        {
        	return Exec(new Message("gt", _ConnectionName));
        }
        
        /**
         * Sends "pa <angle id>:<position>", where the angle id is picked from the axis and the
         * correction flag; a NaN position throws ExceptionCommandInterface before anything is
         * sent.
         */
        public final SyncObjectTyped<Message> PositionAbsolute(PositioningAxis axis, double pos, PositioningAngle CF)
        {
        	return Exec(Marshal("pa", axis, pos, CF));
        }

        /**
         * Sends both axes in one command: the horizontal pair, a space, then the vertical pair.
         */
        public final SyncObjectTyped<Message> PositionAbsolute(double h, double v, PositioningAngle CF)
        {
        	return Exec(Marshal("pa", h, v, CF));
        }

        /**
         * Same encoding as PositionAbsolute, but with the command word "pr".
         */
        public final SyncObjectTyped<Message> PositionRelative(PositioningAxis axis, double pos, PositioningAngle CF)
        {
        	return Exec(Marshal("pr", axis, pos, CF));
        }

        public final SyncObjectTyped<Message> PositionRelative(double h, double v, PositioningAngle CF)
        {
        	return Exec(Marshal("pr", h, v, CF));
        }

        /**
         * Stops the forwarder first, then the receiver, and logs a warning afterwards.
         */
        public final void Abort()
        {
            _Forwarder.Abort();
            _Receiver.Abort();
            _Logger.Warn("command interpreter aborted");
        }
       
        public final SyncObjectTyped<Message> Ping()
    	{
		    return Exec(new Message("a", _ConnectionName));
    	}
		
        public final SyncObjectTyped<Message> PowerOff()
		{
            return Exec(new Message("b", _ConnectionName));
		}

        /**
         * Payload is "set <id>:<value>"; the value must be an Integer, Double or String, otherwise
         * UnsupportedOperationException is thrown and nothing is sent.
         */
        public final <T> SyncObjectTyped<Message> SetValue(EDataIdentifier id, T value)
    	{
		    return Exec(Marshal(new StringBuilder("set "), id, value));
    	}
		
        public final SyncObjectTyped<Message> SaveUserCalibration(SensorSubsystem subsystem)
		{
            return Exec(Marshal(new StringBuilder("suc "), subsystem));
		}

        public final SyncObjectTyped<Message> ResetUserCalibration(SensorSubsystem subsystem)
		{
            return Exec(Marshal(new StringBuilder("ruc "), subsystem));
		}

        /**
         * Takes the message from the sync object and parses its payload; the cast throws
         * ClassCastException if the parser returns something other than a Response.
         */
        public final Response Translate(SyncObjectTyped<Message> msg)
        {
            Message res = msg.getResult();
            return (Response)_Parser.Translate(res.getPayload());
        }

        /**
         * Used by OnMessageReceived to turn an incoming payload into an executable command.
         */
        public final CCmd Translate(Message msg)
        {
            return (CCmd)_Parser.Translate(msg.getPayload());
        }

    	/**
    	 * Handler for requests arriving through the listener: the payload is parsed into a
    	 * command, run with a null argument, and the reply is stamped with this connection's name
    	 * and sent back.
    	 */
    	@Override
        public final void OnMessageReceived(Object resultSource, Message msg)
        {
            Message response;

            CCmd cmd = Translate(msg);
            response = cmd.Execute(null);
    	    response.setChannelName(_ConnectionName);
            _Forwarder.SendMsg(_ConnectionName, response);
        }

    	/**
    	 * Every request method ends here, so the send-then-receive order is the same for all of
    	 * them. The returned sync object carries the reply.
    	 */
    	private SyncObjectTyped<Message> Exec(Message msg)
        {
        	// When a connector with a monitor exists, its DataRecv is cleared for the send and the
        	// receive request and set back to the connector afterwards; listener-based
        	// interpreters skip both steps because _Connector is null.
        	if (_Connector != null && _Connector._Monitor != null)
        	{
        		_Connector._Monitor.DataRecv = null;
        	}
    		
            _Forwarder.SendMsg(msg.getChannelName(), msg);
            
            SyncObjectTyped<Message> reply = _Receiver.AsncReceiveMsg();

        	if (_Connector != null && _Connector._Monitor != null)
        	{
        		_Connector._Monitor.DataRecv = _Connector;
        	}
    		
            return reply;
        }

    	/**
    	 * Builds "pin " plus the action character; only Set and Check append a space and the PIN
    	 * zero-padded to four digits, so pin 42 becomes "0042". Other actions ignore the pin
    	 * argument.
    	 */
    	private Message Marshal(EPinAction action, int pin)
    	{
    		StringBuilder sb = new StringBuilder("pin ");
		    sb.append((char)action.getValue());
		    if(action == EPinAction.Set || action == EPinAction.Check)
		    {
			    sb.append(" ");
		        sb.append(String.format("%04d", pin));
		    }

		    return new Message(sb.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * Same shape as the PIN encoding but padded to eight digits, so puk 1234 becomes
    	 * "00001234".
    	 */
    	private Message Marshal(EPukAction action, int puk)
    	{
    		StringBuilder sb = new StringBuilder("puk ");
		    sb.append((char)action.getValue());
		    if(action == EPukAction.Set || action == EPukAction.Check)
		    {
			    sb.append(" ");
		        sb.append(String.format("%08d", puk));
		    }

		    return new Message(sb.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * Appends the axis character directly, so the caller's builder must already end with the
    	 * separator, as "gms " does.
    	 */
    	private Message Marshal(StringBuilder builder, PositioningAxis axis)
    	{
    		builder.append((char)axis.getValue());
    		return new Message(builder.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * Appends the subsystem's numeric value in decimal after the caller's prefix, such as "suc
    	 * ".
    	 */
    	private Message Marshal(StringBuilder builder, SensorSubsystem subsystem)
    	{
    		builder.append(new Integer(subsystem.getValue()).toString());
    		return new Message(builder.toString(), _ConnectionName);
    	}
    	
    	private Message Marshal(StringBuilder builder, int param)
    	{
    		builder.append(new Integer(param).toString());
    		return new Message(builder.toString(), _ConnectionName);
    	}
    	
    	private Message Marshal(LevelMode mode)
    	{
    		String result = "lm " + (char)mode.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	private Message Marshal(String name, ImageResolution resolution)
    	{
    		String result = name + " " + (char)resolution.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	private Message Marshal(LaserMode mode)
    	{
    		String result = "la " + (char)mode.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	private Message Marshal(ImageMode mode)
    	{
    		String result = "im " + (char)mode.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	private Message Marshal(ImageZoom zoom)
    	{
    		String result = "iz " + (char)zoom.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	private Message Marshal(ImageBrightness brightness)
    	{
    		String result = "ib " + (char)brightness.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	/**
    	 * Payload is "pd", the axis character, then the direction character, each separated by a
    	 * space.
    	 */
    	private Message Marshal(PositioningAxis axis, PositioningDirection direction)
    	{
    		String result = "pd " + (char)axis.getValue() + " " + (char)direction.getValue();
    		return new Message(result, _ConnectionName);
    	}
    	
    	/**
    	 * Velocity is appended in decimal, so a velocity of 25 ends the payload with " 25".
    	 */
    	private Message Marshal(PositioningAxis axis, int velocity)
    	{
    		String result = "pv " + (char)axis.getValue() + " " + (new Integer(velocity).toString());
    		return new Message(result, _ConnectionName);
    	}
    	
    	/**
    	 * Builds "<name> <angle id>:<position>". The position is formatted with %e under
    	 * Locale.ROOT, so 1.5 is always written "1.500000e+00" with a dot, whatever the default
    	 * locale is.
    	 */
    	private Message Marshal(String name,
            PositioningAxis axis, double pos, PositioningAngle CF)
    	{
    		StringBuilder sb = new StringBuilder(name);
    		sb.append(" ");
    		
    		_AppendAngleId(axis, CF, sb);

    		sb.append(":");
            // On NaN, "NaN" is appended so the exception carries the whole command text and its
            // length.
            if (Double.isNaN(pos))
		    {
		        String s = sb.append("NaN").toString();
		        throw new ExceptionCommandInterface(s, s.length());
		    }
    		sb.append(String.format(Locale.ROOT, "%e", pos));
    		
    		return new Message(sb.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * Chooses the uncorrected identifier (NiHz or NiV) when CF is NotCorrected and the
    	 * corrected one (Hz or V) otherwise, then appends its numeric value in decimal. A null
    	 * axis makes the switch throw NullPointerException.
    	 */
    	private void _AppendAngleId(
    			PositioningAxis axis, PositioningAngle CF, StringBuilder sb)
    	{
    		switch(axis)
    		{
    		case Horizontal:
    			if(CF == PositioningAngle.NotCorrected)
    			{
    				sb.append(new Integer(EDataIdentifier.NiHz.getValue()).toString()); 
    			}
    			else
    			{
    				sb.append(new Integer(EDataIdentifier.Hz.getValue()).toString());
    			}
    			break;
    		case Vertical:
    			if(CF == PositioningAngle.NotCorrected)
    			{
    				sb.append(new Integer(EDataIdentifier.NiV.getValue()).toString());
    			}
    			else
    			{
    				sb.append(new Integer(EDataIdentifier.V.getValue()).toString());
    			}
    			break;
    		}
    	}
    	
    	/**
    	 * Builds "<name> <Hz id>:<h> <V id>:<v>"; h is checked before v, so a NaN in h throws
    	 * before v is examined, and the exception text holds only what has been built so far.
    	 */
    	private Message Marshal(String name,
                double h, double v, PositioningAngle CF)
    	{
    		StringBuilder sb = new StringBuilder(name);
    		sb.append(" ");
    		
    		_AppendAngleId(PositioningAxis.Horizontal, CF, sb);

    		sb.append(":");
            if (Double.isNaN(h))
		    {
		        String s = sb.append("NaN").toString();
		        throw new ExceptionCommandInterface(s, s.length());
		    }
    		sb.append(String.format(Locale.ROOT, "%e", h));

    		sb.append(" ");
    		
    		_AppendAngleId(PositioningAxis.Vertical, CF, sb);

    		sb.append(":");
            if (Double.isNaN(v))
		    {
		        String s = sb.append("NaN").toString();
		        throw new ExceptionCommandInterface(s, s.length());
		    }
    		sb.append(String.format(Locale.ROOT, "%e", v));
    		
    		return new Message(sb.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * Appends the identifier's decimal value after the caller's prefix, such as "get ".
    	 */
    	private Message Marshal(StringBuilder sb, EDataIdentifier id)
    	{
    		sb.append(new Integer(id.getValue()).toString());
    		return new Message(sb.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * An Integer is appended as is, a Double in %e form under Locale.ROOT, and a String after
    	 * a "#" marker, so "abc" gives "...:#abc". A null value matches no instanceof test and
    	 * ends in UnsupportedOperationException.
    	 */
    	private <T> Message Marshal(StringBuilder sb, EDataIdentifier id, 
                T value)
    	{
    		sb.append(new Integer(id.getValue()).toString());
    		sb.append(":");
    		if(value instanceof Integer)
        	{
    			sb.append(value.toString());
        	}
    		else if(value instanceof Double)
        	{
                // The Double is recovered by parsing its string form; on NaN the exception text
                // stops at the ":", without "NaN" appended as the position encoders do.
                double d = Double.parseDouble(value.toString());
                if (Double.isNaN(d))
			    {
			        String s = sb.toString();
			        throw new ExceptionCommandInterface(s, s.length());
			    }
    		    sb.append(String.format(Locale.ROOT, "%e", d));
         	}
    		else if(value instanceof String)
        	{
    			sb.append("#");
    			sb.append(((String)(value instanceof String ? value : null)));
         	}
    		else
        	{
    		    throw new UnsupportedOperationException(
    		    		"invalid data type for " + id.name());
        	}
    		return new Message(sb.toString(), _ConnectionName);
    	}
    	
    	/**
    	 * Sends the given text unchanged as a message on this connection, then calls the
    	 * receiver's blocking ReceiveMsg instead of the asynchronous call that Exec uses.
    	 */
    	public final void SetResponse(final String response)
    	{
    		_Forwarder.SendMsg(_ConnectionName,
    				new Message(response, _ConnectionName));
    		_Receiver.ReceiveMsg();	
    	}
        /**
         * Built from the command factory; both Translate overloads depend on it.
         */
        private CParser _Parser;
        private ILog _Logger;
		/**
		 * Created by the public constructors from either the client connection or the listener.
		 */
		private IForwarder _Forwarder;
        private IReceiver _Receiver;
    }
