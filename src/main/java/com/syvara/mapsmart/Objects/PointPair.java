/*
 * Pairs a point number with its FPIndex so that points sort by ascending FPIndex.
 */
package com.syvara.mapsmart.Objects;

public class PointPair implements Comparable
{
	public int FPIndex;
	public int PointNumber;

	@Override
	public int compareTo(Object o)
	{
		return this.FPIndex - ((PointPair)o).FPIndex;
	}
}
