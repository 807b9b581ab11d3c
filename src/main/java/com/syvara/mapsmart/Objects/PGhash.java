/*
 * Groups point numbers under names, one PointGroup per name, and gives each newly added record the
 * next FPIndex in its group; records are found through Globals.records.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.Globals;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class PGhash
{
	public String LastName;
	public Hashtable<String, PointGroup> Hash;

	public PGhash()
	{
		Hash = new Hashtable<>();
	}

	/**
	 * Appends the point even if it is already listed. When rec's FPIndex is 0, it gets the group's
	 * highest FPIndex plus one, so 1, 2, 5 gives 6; its own 0 cannot raise that maximum.
	 */
	public void AddName(String pedName, Record rec)
	{
		PointGroup PG = new PointGroup();
		if(!Hash.containsKey(pedName))
		{
			Hash.put(pedName, PG);
		}
		else
		{
			PG = Hash.get(pedName);
		}
		PG.add(rec.PointNumber);
		LastName = pedName;
		if(rec.feature.FPIndex==0)
		{
			int FPIndex = 0;
			if (PG.size() > 0)
			{
				for (int Q1 : PG)
				{
					Record R1 = Globals.records.getRecordByPointNumber(Q1);
					FPIndex = Math.max(FPIndex, R1.feature.FPIndex);
				}
			}
			//find the highest FPIndex for this PGhash
			rec.feature.FPIndex = ++FPIndex;
		}
	}

	public String[] getHashNames()
	{
		List<String> A = new ArrayList<>();
		if (Hash.size() > 0)
		{
			Enumeration<String> Em = Hash.keys();
			while (Em.hasMoreElements())
			{
				A.add(Em.nextElement());
			}
		}
		return A.toArray(new String[A.size()]);
	}
}
