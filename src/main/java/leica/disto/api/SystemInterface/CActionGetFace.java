package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.Action;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SyncObject;

/**
 * Action that asks the sensor for its face through the command interpreter.
 */
public class CActionGetFace extends Action {
  // <summary>
  // Action id constant.
  // </summary>
  public static final int ActionID = EActionIdentifiers.GetFace.getValue();
  
  // <summary> Constructor </summary>
  // <param name="context">Machine State of invoking instance</param>
  public CActionGetFace(StateMachineContext context) {
      super(ActionID, context);
  }
  
  // <summary> Executes the generation of GetFace activities </summary>
  // <returns> SyncObject </returns>
  protected SyncObject ExecuteAction() {
      // _Context must be a CSensorImplementation, otherwise this cast throws.
      return ((CSensorImplementation)_Context).getCommandInterpreter().GetFace();
  }  
}
