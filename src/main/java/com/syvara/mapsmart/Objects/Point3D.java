package com.syvara.mapsmart.Objects;

/**
 * Mutable 3D coordinate with rotations about the principal axes, angles in degrees.
 */
public class Point3D
{
	public double X;
	public double Y;
	public double Z;

	public Point3D()
	{
		X = 0;
		Y = 0;
		Z = 0;
	}

	public Point3D(double x, double y, double z)
	{
		X = x;
		Y = y;
		Z = z;
	}

	/**
	 * Each Rotate method returns a new point and leaves the input unchanged; positive angles
	 * follow the sign pattern in the matrix comments.
	 */
	public static Point3D RotateX(Point3D point, Double angle)
	{
		Double radians = Radians(angle);
		Double cosX = Math.cos(radians);
		Double sinX = Math.sin(radians);

		//rotation about X
		//x' = x.1 + y.0 + z.0
		Double Px = point.X;
		//y' = x.0 + y.cos + z.sin
		Double Py = (point.Y * cosX) + (point.Z * sinX);
		//z' = x.0 + y.-sin + z.cos
		Double Pz = (point.Y * -sinX) + (point.Z * cosX);

		return new Point3D(Px, Py, Pz);
	}

	public static Point3D RotateY(Point3D point, Double angle)
	{
		Double radians = Radians(angle);
		Double cosY = Math.cos(radians);
		Double sinY = Math.sin(radians);

		//rotation about Y
		//x' = x.cos + y.0 + z.sin
		Double Px = (point.X * cosY) + (point.Z * sinY);
		//y' = x.0 + y.1 + z.0
		Double Py = point.Y;
		//z' = x.sin + y.0 + z.cos
		Double Pz = (point.X * -sinY) + (point.Z * cosY);

		return new Point3D(Px, Py, Pz);
	}

	public static Point3D RotateZ(Point3D point, Double angle)
	{
		Double radians = Radians(angle);
		Double cosZ = Math.cos(radians);
		Double sinZ = Math.sin(radians);

		//rotation about Z
		//x' = x.cos + y.sin + z.0
		Double Px = (point.X * cosZ) + (point.Y * sinZ);
		//y' = x.-sin + y.cos + z.0
		Double Py = (point.X * -sinZ) + (point.Y * cosZ);
		//z' = x.0 + y.0 + z.1
		Double Pz = point.Z;

		return new Point3D(Px, Py, Pz);
	}

	private static Double Radians(double degrees)
	{
		return degrees * 0.017453292519;
	}

}
