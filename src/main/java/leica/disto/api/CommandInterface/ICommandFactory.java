/*
 * Builds command objects for the parser, with one overload for each argument form: none, a '#'
 * string, an ordered value list, or an id-keyed map of value tokens.
 */
package leica.disto.api.CommandInterface;

import java.util.ArrayList;
import java.util.HashMap;

import leica.disto.api.HardwareInterface.EDataIdentifier;

public interface ICommandFactory
{

	CCmd Create(String cmd);

	CCmd Create(String cmd, String data);

	CCmd Create(String cmd, ArrayList<CToken> parameters);

	CCmd Create(String cmd, HashMap<EDataIdentifier, CToken> parameters);
}
