/*
 * Holds one report choice: its display name, the Globals.ReportType it maps to and its file suffix
 * pattern.
 */
package com.syvara.mapsmart.Objects;

import com.syvara.mapsmart.Globals;

public class ReportTypeListEntry {
	
	public String ReportTypeName;
	public Globals.ReportType ReportType;
	public String ReportFileSuffix;
	
	/**
	 * With no arguments the entry has an empty name and defaults to GPX with the *.gpx suffix.
	 */
	public ReportTypeListEntry() {
		ReportTypeName = "";
		ReportType = Globals.ReportType.gpx;
		ReportFileSuffix = "*.gpx";
	}
	
	public ReportTypeListEntry(String name, Globals.ReportType type, String suffix) {
		ReportTypeName = name;
		ReportType = type;
		ReportFileSuffix = suffix;
	}
}
