/*
 * Base for state-machine states, with empty enter, do and exit hooks and no saved history by
 * default.
 */
package leica.disto.api.AsyncSubsystem;

public abstract class State {

	protected State() { }

	public void Enter(StateMachineContext Context) { }

	public void Do(
			StateMachineContext Context, Object[] Parameters) { }

	public void Exit(StateMachineContext Context) { }

	public State SaveHistory(StateMachineContext Context) {
		return null;
	}

	@Override
	public String toString() {
	      String n = super.toString();

	      // Keeps the text after the last dot of Object.toString, so a state prints as its simple
	      // class name followed by @ and a hash code.
	      return n.substring(n.lastIndexOf('.') + 1);
	  }
}
