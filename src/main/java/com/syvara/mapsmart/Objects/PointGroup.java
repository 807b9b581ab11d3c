/*
 * Ordered list of point numbers, each resolved to a Record through Globals.records. It can move
 * points, renumber their FPIndex in order, find the center of their bounding box, and fit a cubic
 * spline through their X, Y and Z. FeatureSpline must run before getPoint, since it builds num and
 * the per-segment cubics that getPoint reads.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.Globals;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

public class PointGroup extends ArrayList<Integer>
{
	private int num;
	public Double[][] points;
	private ArrayList<Cubic> xCubics;
	private ArrayList<Cubic> yCubics;
	private ArrayList<Cubic> zCubics;

	/**
	 * Moves a point to Index, removing any existing copy first so that later positions shift;
	 * [5,7,9] with Insert(2,5) gives [7,9,5].
	 */
	public void Insert(int Index, int PointNumber)
	{
		for (int i = 0; i < this.size(); i++)
		{
			if (this.get(i) == PointNumber)
			{
				this.remove(i);
				break;
			}
		}
		this.add(Index, PointNumber);
	}

	/**
	 * Returns a new Record at the middle of the points' bounding box, not at their average: X
	 * values 0, 4 and 10 give 5. An empty group leaves infinities that make each coordinate NaN.
	 */
	public Record AreaCenter()
	{
		Record TR = new Record();
		try
		{
			Double MX = Double.NEGATIVE_INFINITY;
			Double mx = Double.POSITIVE_INFINITY;
			Double MY = Double.NEGATIVE_INFINITY;
			Double my = Double.POSITIVE_INFINITY;
			Double MZ = Double.NEGATIVE_INFINITY;
			Double mz = Double.POSITIVE_INFINITY;
			for(int i=0;i<this.size();i++)
			{
				TR = Globals.records.getRecordByPointNumber(this.get(i));
				MX = Math.max(MX, TR.X);
				mx = Math.min(mx, TR.X);
				MY = Math.max(MY, TR.Y);
				my = Math.min(my, TR.Y);
				MZ = Math.max(MZ, TR.Z);
				mz = Math.min(mz, TR.Z);
			}
			TR = new Record();
			TR.X = mx + ((MX - mx) / 2);
			TR.Y = my + ((MY - my) / 2);
			TR.Z = mz + ((MZ - mz) / 2);
		}
		catch(Exception ex)
		{

		}

		return TR;
	}

	/**
	 * Sorts by the current FPIndex, then renumbers 1..n in that order on both the list and the
	 * records, so indexes 3, 1, 7 become 1, 2, 3 with their points reordered. Arrays.sort on
	 * objects is stable, so ties keep their list order.
	 */
	public void SortByFPIndex()
	{
		if (this.size() < 2) return;
		PointPair[] p = new PointPair[this.size()];
		Record r;
		for(int i = 0;i<this.size();i++)
		{
			r = Globals.records.getRecordByPointNumber(this.get(i));
			p[i] = new PointPair();
			p[i].FPIndex = r.feature.FPIndex;
			p[i].PointNumber = r.PointNumber;
		}

		Arrays.sort(p);
		for (int i = 0; i < this.size(); i++)
		{
			p[i].FPIndex = i + 1;
			Globals.records.getRecordByPointNumber(p[i].PointNumber).feature.FPIndex = i + 1;
			this.set(i, p[i].PointNumber);
		}
	}

	/**
	 * Fits a cubic spline through the points. It solves a tridiagonal system for each knot's
	 * tangent with a forward sweep (cPrime, dPrime) and back substitution (bPoints), then builds
	 * one Cubic per segment and axis. It needs at least two points; with one, cPrime[num - 1]
	 * would be index -1.
	 */
	public void FeatureSpline()
	{
		num = this.size() - 1;
		// calculate cubic function for each axis
		xCubics = new ArrayList<>();
		yCubics = new ArrayList<>();
		zCubics = new ArrayList<>();

		// CAlculate control points
		int[] subscripts = new int[2];
		subscripts[0] = num + 1;
		subscripts[1] = 3;
		points = (Double[][]) Array.newInstance(Double.class, subscripts);
		Double[] cPrime = new Double[num + 1];
		subscripts = new int[2];
		subscripts[0] = num + 1;
		subscripts[1] = 3;
		Double[][] dPrime = (Double[][]) Array.newInstance(Double.class, subscripts);
		subscripts = new int[2];
		subscripts[0] = num + 1;
		subscripts[1] = 3;
		Double[][] bPoints = (Double[][]) Array.newInstance(Double.class, subscripts);
		Record R;
		for (int pNum = 0; pNum <= num; pNum++)
		{
			R = Globals.records.getRecordByPointNumber(this.get(pNum));
			// knot coordinates
			points[pNum][0] = R.X; // x
			points[pNum][1] = R.Y; // y
			points[pNum][2] = R.Z; // z
		}

		// Calculate 1st coef_controlPoints_coor
		cPrime[0] = 0.5;
		for (int Q1 = 1; Q1 < num; Q1++)
		{
			cPrime[Q1] = 1 / (4 - cPrime[Q1 - 1]);
		}
		cPrime[num] = 1 / (2 - cPrime[num - 1]);
		for (int Q1 = 0; Q1 < 3; Q1++)
		{
			dPrime[0][Q1] = 3 * (this.points[1][Q1] - this.points[0][Q1]) * cPrime[0];
			for (int Q2 = 1; Q2 < num; Q2++)
			{
				dPrime[Q2][Q1] = (3 * (this.points[Q2 + 1][Q1] - this.points[Q2 - 1][Q1]) - dPrime[Q2 - 1][Q1]) * cPrime[Q2];
			}
			dPrime[num][Q1] = (3 * (this.points[num][Q1] - this.points[num - 1][Q1]) - dPrime[num - 1][Q1]) * cPrime[num];
			bPoints[num][Q1] = dPrime[num][Q1];
			for (int Q2 = num - 1; Q2 >= 0; Q2--)
			{
				bPoints[Q2][Q1] = dPrime[Q2][Q1] - cPrime[Q2] * bPoints[Q2 + 1][Q1];
			}
		}

		// Hermite coefficients: each Cubic runs from points[i] at u = 0 to points[i+1] at u = 1,
		// with tangents bPoints[i] and bPoints[i+1].
		for (int sVek = 0; sVek < num; sVek++)
		{
			xCubics.add(new Cubic(points[sVek][0], bPoints[sVek][0],
					3 * (points[sVek + 1][0] - points[sVek][0]) - 2 * bPoints[sVek][0] - bPoints[sVek + 1][0],
					2 * (points[sVek][0] - points[sVek + 1][0]) + bPoints[sVek][0] + bPoints[sVek + 1][0]));
			yCubics.add(new Cubic(points[sVek][1], bPoints[sVek][1],
					3 * (points[sVek + 1][1] - points[sVek][1]) - 2 * bPoints[sVek][1] - bPoints[sVek + 1][1],
					2 * (points[sVek][1] - points[sVek + 1][1]) + bPoints[sVek][1] + bPoints[sVek + 1][1]));
			zCubics.add(new Cubic(points[sVek][2], bPoints[sVek][2],
					3 * (points[sVek + 1][2] - points[sVek][2]) - 2 * bPoints[sVek][2] - bPoints[sVek + 1][2],
					2 * (points[sVek][2] - points[sVek + 1][2]) + bPoints[sVek][2] + bPoints[sVek + 1][2]));
		}
	}

	/**
	 * Maps time 0..1 across the num segments; with four points, 0.5 gives segment 1 at u = 0.5.
	 * Clamping just below 1 keeps time 1 in the last segment instead of indexing one past it.
	 */
	public Point3D getPoint(Double time)
	{
			// calculate position in time * number of vectors
			Double pt = Math.min(0.99999999999, time) * num;
			int i = pt.intValue();
			pt -= i;
			Double x = xCubics.get(i).eval(pt);
			Double y = yCubics.get(i).eval(pt);
			Double z = zCubics.get(i).eval(pt);

			return new Point3D(x, y, z);
	}

	private class Cubic
	{
		private Double a;
		private Double b;
		private Double c;
		private Double d;         // f(x) = a + bx + cx^2 + dx^3

		public Cubic(Double a, Double b, Double c, Double d)
		{
			this.a = a;
			this.b = b;
			this.c = c;
			this.d = d;
		}

		public Double eval(Double u)
		{
			return (((d * u) + c) * u + b) * u + a;
		}
	}
}
