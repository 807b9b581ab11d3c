package leica.disto.api.SystemInterface;

/**
 * Position addressing sensor composite state.
 */
public abstract class CStatePositioning
    extends
        CStateProcessing
{
}
