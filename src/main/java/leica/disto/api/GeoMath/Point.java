package leica.disto.api.GeoMath;

/**
 * Point
 */
public final class Point {
	/**
	 * This is a shared mutable instance: calling a setter on it changes getEmpty() for every
	 * caller.
	 */
	private static final Point _Empty = new Point();

	public static Point getEmpty() {
		return _Empty;
	}

	/**
	 * Public default constructor
	 */
	public Point() {
	}

	/**
	 * Public constructor
	 */
	public Point(double x, double y) {
		_X = x;
		_Y = y;
	}

	/**
	 * Gets the X coordinate of this point.
	 */
	public double getX() {
		return _X;
	}

	/**
	 * Sets the X coordinate of this point.
	 */
	public void setX(double value) {
		_X = value;
	}

	private double _X;

	/**
	 * Gets the Y coordinate of this point.
	 */
	public double getY() {
		return _Y;
	}

	/**
	 * Sets the Y coordinate of this point.
	 */
	public void setY(double value) {
		_Y = value;
	}

	private double _Y;

	// overrides Object.clone
	public Point clone() {
		Point result = new Point();
		result._X = this._X;
		result._Y = this._Y;
		return result;
	}
}
