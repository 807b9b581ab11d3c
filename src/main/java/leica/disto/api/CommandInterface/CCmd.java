/*
 * Base for parsed commands: it holds the raw command text, its ECommand, and one of three
 * parameter forms, which are a positional token list, an identifier-keyed token map, or a single
 * string. The constructor used decides which form is set, and it leaves the other two null.
 * Subclasses check their parameters in their own constructors and implement Execute to turn the
 * command into a Message, given the state machine context.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;
import java.util.HashMap;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.Communication.Message;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.EDataIdentifier;

public 
abstract class CCmd 
{     
    private String _CommandStr;     
    /**
     * This placeholder is the first enum constant, and each constructor overwrites it.
     */
    private ECommand _Command = ECommand.values()[0];     
    /**
     * Only one of these three parameter fields is non-null for a given command, so callers must
     * use the getter that matches the command kind.
     */
    private ArrayList<CToken> _ValueParams;     
    private HashMap<EDataIdentifier, CToken> _DataParams;     
    private String _StringParam;
    public final String getCommandStr() 
    {         
        return this._CommandStr;     
    }     
 
 
    public final ECommand getCommand() 
    {         
        return this._Command;     
    }     
 
 
    public final ArrayList<CToken> getValueParams() 
    {         
        return this._ValueParams;     
    }     
 
 
    public final String getStringParam() 
    {         
        return this._StringParam;     
    }     
 
 
    public final HashMap<EDataIdentifier, CToken> getDataParams() 
    {         
        return this._DataParams;     
    }       
         
    /**
     * The list is stored as given rather than copied, so later changes by the caller show through
     * getValueParams.
     */
    public CCmd(String p_CommandStr, ECommand p_Command, ArrayList<CToken> p_ValueParams) 
    {         
        this._CommandStr = p_CommandStr;         
        this._Command = p_Command;         
        this._ValueParams = p_ValueParams;         
        this._DataParams = null;         
        this._StringParam = null;     
    }       
         
    public CCmd(String p_CommandStr, ECommand p_Command, HashMap<EDataIdentifier, CToken> p_DataParams) 
    {         
        this._CommandStr = p_CommandStr;         
        this._Command = p_Command;         
        this._ValueParams = null;         
        this._DataParams = p_DataParams;         
        this._StringParam = null;     
    }       
         
    public CCmd(String p_CommandStr, ECommand p_Command, String p_StringParam) 
    {         
        this._CommandStr = p_CommandStr;         
        this._Command = p_Command;         
        this._ValueParams = null;         
        this._DataParams = null;         
        this._StringParam = p_StringParam;     
    }       
         
    /**
     * Each concrete command builds its reply Message here and may consult or drive the state
     * machine passed in.
     */
    public abstract Message Execute(StateMachineContext p_DistoStateMachine); 
 
}
