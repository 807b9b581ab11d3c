package leica.disto.api.GeoMath;

/**
 * Size
 */
public final class Size {
	/**
	 * Public default constructor
	 */
	public Size() {
	}

	/**
	 * Public constructor
	 */
	public Size(int width, int height) {
		_Width = width;
		_Height = height;
	}

	/**
	 * Gets the horizontal size of this size.
	 */
	public int getWidth() {
		return _Width;
	}

	/**
	 * Sets the horizontal size of this size.
	 */
	public void setWidth(int value) {
		_Width = value;
	}

	private int _Width;

	/**
	 * Gets the vertical size of this size.
	 */
	public int getHeight() {
		return _Height;
	}

	/**
	 * Sets the vertical size of this size.
	 */
	public void setHeight(int value) {
		_Height = value;
	}

	private int _Height;

	// overrides Object.clone
	public Size clone() {
		Size result = new Size();
		result._Width = this._Width;
		result._Height = this._Height;
		return result;
	}
}
