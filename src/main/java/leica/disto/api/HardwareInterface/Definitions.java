package leica.disto.api.HardwareInterface;

import leica.disto.api.GeoMath.Angle;

/**
 * Shared limits, angle checks and resolution timeout factors for the hardware interface.
 */
public class Definitions
{
	// maximum time to elapse for moving the motor
    public static final int MAX_TIME_MOVING = 20000; // [ms]

    // maximum time to elapse for stopping the motor
    public static final int MAX_TIME_STOPPING = 2000; // [ms]

    // maximum motor velocity
    public static final int MAX_VELOCITY = 100; // [%]
    // minimum motor velocity
    public static final int MIN_VELOCITY = 0; // [%]

    /**
     * Size of the header that comes before the payload of a UDP packet.
     */
    public static final int UDP_HEADER_SIZE = 64; // [bytes]

    /**
    * Get face.
    * 
    * @param hz The Hz angle in [rad].
    * @return Vertical axis face.
    */
    public static VerticalAxisFace GetFace(double hz)
    {
    	// This is the result if the normalised angle falls outside both ranges checked below.
    	VerticalAxisFace face = VerticalAxisFace.One;
    	// Both ranges below are checked against the normalised angle.
    	double angle = Angle.NormalAbsolute(hz);

        // Half-open ranges: exactly PI gives face Two. Example: hz = 4 rad gives face Two, and hz
        // = 1 rad gives face One.
        if (angle >= 0 && angle < Math.PI)
        {
            face = VerticalAxisFace.One;
        }
        else if (angle >= Math.PI && angle < 2 * Math.PI)
        {
            face = VerticalAxisFace.Two;
        }

        return face;
    }

    /**
    * Return if a angle is valid for the given axis.
    * 
    * @param axis Positioning axis.
    * @param angle Angle to be checked.
    * @return 0 if the angle is valid for the specific axis, otherwise an error code.
    */
    public static int IsValidAngle(PositioningAxis axis, double angle)
    {
    	// All checks work on the normalised angle, so angles that differ by whole turns get the
    	// same result.
    	double nAngle = Angle.NormalAbsolute(angle);
    	int error = 0;
        switch (axis)
        {
        case Horizontal:
            // motor allows full range for horizontal axis movement
            if (!(nAngle >= 0 && nAngle <= 2 * Math.PI))
            {
                // This is reached only if the normalised angle falls outside 0 to 2 PI, inclusive
                // at both ends.
                error = SensorError.HzOutOfRange;
            }
            break;
        case Vertical:
            // angles between 3/4 PI and 5/4 PI are rejected for the vertical axis
            if (nAngle > 2.356194490192345 && nAngle < 3.9269908169872414)
            {
                error = SensorError.VOutOfRange;
            }
            break;
        // Both is not checked here and always returns 0, valid.
        default:
            break;
        }

        return error;
    }

    /**
         * Stores the camera resolution UXGA witdh and height in pixel.
         */
        public class ResolutionUXGA
        {
        	/**
                     * The UXGA image height in pixel.
                     */
                public static final int Height = 1200;
        	/**
                     * The UXGA image width in pixel.
                     */
                public static final int Width = 1600; 
        }    
    /**
         * Stores the camera resolution SVGA witdh and height in pixel.
         */
        public class ResolutionSVGA
        {
        	/**
                     * The SVGA image height in pixel.
                     */
                public static final int Height = 600;
        	/**
                     * The SVGA image width in pixel.
                     */
                public static final int Width = 800;         
        }
        
	/**
	* Get the timeout factor for the given image resolution.
	*/
	public static int GetTimeoutFactor(ImageResolution imageResolution) 
    	{
    		// The factor grows with the image size, from 50 for Mega down to 1 for Low. Unlisted
    		// resolutions also get 1.
    		int factor = 1;
    		switch (imageResolution) {
                case Mega:
                	factor = 50;
                    break;
                case High:
                	factor = 12;
                    break;
                case Normal:
                	factor = 6;
                    break;
                case ViewFinder:
                	factor = 3;
                    break;
                case Low:
                default:
                	factor = 1;
                	break;
            }
    		return factor;
    	}
    
    
}
