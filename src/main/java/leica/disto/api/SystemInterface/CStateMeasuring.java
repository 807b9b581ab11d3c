/*
 * Groups the measurement states under the processing states as a common empty base.
 */
package leica.disto.api.SystemInterface;

public abstract class CStateMeasuring extends CStateProcessing
{
}
