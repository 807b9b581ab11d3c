package leica.disto.api.HardwareInterface;

import leica.disto.api.GeoMath.SensorDirection;

/**
 * Live image changed event handler.
 */
public interface LiveImageChangedHandler 
{
          /**
        * Called when a live image is received.
        * 
        * @param liveImage The received live image.
        * @param direction The sensor direction.
        */
    void OnLiveImageReceived(ILiveImage liveImage, SensorDirection direction);
}
