/*
 * Collects a camera snapshot from a reply: the crosshair coordinates come from XCh and YCh tokens,
 * and the JPEG bytes are decoded from a Base64 string token. GetResult packs both into a
 * SnapshotImage, cloning the crosshair and clearing the image bytes.
 */
package leica.disto.api.CommandInterface;

import leica.disto.api.GeoMath.Point;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.JavaParts.Base64;

public class CImageBuilder implements IResultBuilder 
    {
        /**
         * The crosshair starts at (-1, -1), replacing the field's default Point, so a result
         * without XCh or YCh tokens carries -1 for the missing coordinate.
         */
        public CImageBuilder()
        {
            this._Crosshair = new Point(-1.0, -1.0);
        }

    	/**
    	 * Cloning keeps later Consolidate calls from changing a returned result; a second call
    	 * returns null image data.
    	 */
    	@Override
        public final Object GetResult() 
        { 
            byte[] tmpimg = this._JpgData;
            this._JpgData = null;
            return new SnapshotImage(tmpimg, this._Crosshair.clone()); 
        }
        
    	@Override
        public final void Consolidate(EDataIdentifier id, CToken token)
        {
            switch(id)
            {
                // Each image-size identifier overwrites the same byte array, so only the last
                // image token is kept.
                case XCh:
                    this._Crosshair.setX(token.GetIntValue());
                    break;
                case YCh:
                    this._Crosshair.setY(token.GetIntValue());
                    break;
                case ImgLow:
                case ImgNorm:
                case ImgHigh:
                case ImgMega:
                case ImgSvga:
                case ImgUxga:
                    this._JpgData = Base64.decode(token.GetStringValue(), 4);
                    break;

                default:
                    throw new ExceptionCommandInterface(id.name(), 0);
            }
        }

        /// <summary>
        /// Camera image data holder.
        /// </summary>
        private byte[] _JpgData;
        
        /// <summary>
        /// Crosshair position data holder.
        /// </summary>
        private Point _Crosshair = new Point();
    }
