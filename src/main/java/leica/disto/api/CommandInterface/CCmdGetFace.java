/*
 * Represents a face query command with no parameters; Execute ignores the state machine and
 * returns the fixed reply "gf: !" with an empty second part.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;

import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.Communication.Message;
import leica.disto.api.HardwareInterface.ECommand;

public abstract
class CCmdGetFace extends CCmd
{
   public Message Execute(StateMachineContext p_DistoStateMachine)
   {
       return (new Message("gf: !", ""));
   }

   public 
   CCmdGetFace(String p_CommandStr,  ECommand p_Command)
   {
       // An empty list is passed so getValueParams is never null for this command.
       super(p_CommandStr, p_Command, new ArrayList<CToken>());
   }

}
