/*
 * Checks an image snapshot command in its constructor and maps its one letter parameter to an
 * ImageResolution, leaving Execute to subclasses. Every rejection throws
 * ExceptionCommandInterface, so an object only exists once its parameter has been checked.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;

import leica.disto.api.HardwareInterface.ECommand;
import leica.disto.api.HardwareInterface.ImageResolution;

public 
abstract class CCmdImageSnap extends CCmd 
{     
    private ImageResolution _ImageResolution;
         
    public final ImageResolution getImageResolution() 
    {         
        return this._ImageResolution;     
    }       
 
    public CCmdImageSnap(String p_CommandStr, ECommand p_Command, ArrayList<CToken> p_ValueParams) 
    {         
        super(p_CommandStr, p_Command, p_ValueParams);         
        // Each successful path below overwrites this default, so it is never observed on a built
        // object.
        _ImageResolution = ImageResolution.values()[0];                       
                        
        // The command kind is checked first, and the raw command text goes into the exception.
        if (p_Command != ECommand.ImageSnap)         
        {                 
            throw new ExceptionCommandInterface(p_CommandStr, 0);         
        }       
                
        // Exactly one token is allowed, for example [V]; a null list would fail here with a
        // NullPointerException.
        if (p_ValueParams.size() != 1) 
        {                 
            throw new ExceptionCommandInterface(p_ValueParams.toString(), 0);         
        }                 
                
        CToken l_Token = p_ValueParams.get(0);         
              
        // The token must be of the cmd kind before its string value is read.
        if (l_Token.getKind() != ETokenKind.cmd) 
        {                
            throw new ExceptionCommandInterface(p_ValueParams.toString(), 0);         
        }                 
              
        // The letters are compared case-sensitively with equals, so "H" gives High while "h" falls
        // through to the final throw; the accepted letters are V, L, N, H and M.
        if (l_Token.GetStringValue().equals("V")) 
        {                 
            _ImageResolution = ImageResolution.ViewFinder;             
        }             
        else if (l_Token.GetStringValue().equals("L")) 
        {                 
            _ImageResolution = ImageResolution.Low;             
        }             
        else if (l_Token.GetStringValue().equals("N")) 
        {                 
            _ImageResolution = ImageResolution.Normal;             
        }             
        else if (l_Token.GetStringValue().equals("H")) 
        {                 
            _ImageResolution = ImageResolution.High;             
        }             
        else if (l_Token.GetStringValue().equals("M")) 
        {                 
            _ImageResolution = ImageResolution.Mega;             
        }             
        else              
        {                 
            throw new ExceptionCommandInterface(p_ValueParams.toString(), 0);             
        }     
    }         
 
}
