/*
 * Contract the parser drives: Consolidate once per id:value pair in arrival order, then GetResult
 * once after the terminator.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.HardwareInterface.EDataIdentifier;

public interface IResultBuilder
{

	void Consolidate(EDataIdentifier id, CToken token);

	Object GetResult();
}
