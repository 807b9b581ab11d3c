package leica.disto.api.HardwareInterface;

/**
* Axis data for a vertical or horizontal axis.
*/
public interface IAxisData
{
	/**
	* Get the axis.
	*/
	PositioningAxis getAxis();

	/**
	 * The motion state of the axis.
	 */
	AxisState getState();

	/**
	* Get the angle in [rad].
	*/
	double getAngle();

	/**
	 * The angle in radians, not corrected for the non-isometric axis.
	 */
	double getNiAngle(); // Non isometric angle in [rad].

	/**
	* Get turning velocity. Range from 0 to 100 % of maximum velocity.
	*/
	int getVelocity();

	/**
	 * The direction of movement of the axis.
	 */
	PositioningDirection getDirection();
}
