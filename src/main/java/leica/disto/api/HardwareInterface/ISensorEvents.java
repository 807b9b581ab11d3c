package leica.disto.api.HardwareInterface;

/**
* Sensor events interface.
*/
public interface ISensorEvents
{
}
