/*
 * Abstract base for the continuous-positioning states; declares no members.
 */
package leica.disto.api.SystemInterface;

public abstract class CStatePCPositionContinuous extends CStatePositioning
{
}
