/*
 * Checks an image mode command's single letter parameter in the constructor and maps it to
 * ImageMode; Execute returns the fixed reply "im: !". Any bad parameter throws
 * ExceptionCommandInterface.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.Communication.Message;
import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.ImageMode;

public abstract
class CCmdSetImageMode extends CCmd
{
    private ImageMode _ImageMode;
    public final ImageMode getImageMode()
    {
        return this._ImageMode;
    }

    public CCmdSetImageMode(String p_CommandStr, ECommand p_Command, ArrayList<CToken> p_ValueParams)
    {
        super(p_CommandStr, p_Command, p_ValueParams);
        // Each successful path below overwrites this default.
        _ImageMode = ImageMode.values()[0];

        // Exactly one token is required. Unlike the snapshot command, the ECommand value is not
        // checked here.
        if (p_ValueParams.size() != 1)
        {
            throw new ExceptionCommandInterface(p_ValueParams.toString(), 0);
        }

        CToken l_Token = p_ValueParams.get(0);
        if (l_Token.getKind() != ETokenKind.cmd)
        {
            throw new ExceptionCommandInterface(p_ValueParams.toString(), 0);
        }

        // "S" disables the live image and "R" enables it; the match is case-sensitive, so "s" is
        // rejected.
        if (l_Token.GetStringValue().equals("S"))
        {
            _ImageMode = ImageMode.LiveImageDisabled;
        }
        else if (l_Token.GetStringValue().equals("R"))
        {
            _ImageMode = ImageMode.LiveImageEnabled;
        }
        else
        {
            throw new ExceptionCommandInterface(p_ValueParams.toString(), 0);
        }
    }

    public Message Execute(StateMachineContext p_DistoStateMachine)
    {
        return (new Message("im: !", ""));
    }

}
