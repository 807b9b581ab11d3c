/*
 * Holds the header settings of one survey and manages the survey files in the data directory: it
 * lists them, reads and writes them, deletes them, and hands out point and CP numbers. A file
 * holds the header as one SEPCHAR-separated line, then an optional results line, then one record
 * per line. The static methods work on shared state in Globals. ReadFile replaces Globals.cFile,
 * Globals.records and Globals.results and copies header heights into LaserData. The delete methods
 * edit Globals.records at Globals.PDRecIdx and then call WriteFile, which always rewrites the
 * whole file in the 4d layout, even when it was read from a 3d file.
 */
package com.syvara.mapsmart.Objects;

import android.content.Context;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Triangulation;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

public class SurveyFile {

	public enum SurveyMethodType {stUndefined, stRangeRange, stRadialAE, stRadialAZ, stBaseline, stRadialTP,
								  stVolumeAE, stVolumeAZ, stVolumeTP};
	
	private int SurveyFileVersion = 1;  // header format version
	public SurveyMethodType SurveyMethod = SurveyMethodType.stRangeRange;
	public String		LaserModel = "";
	public Feature.Mode ClassificationMode = Feature.Mode.Point;
	public Double		RefAzimuth = 90d;
	public Double		RefHeight = 0d;
	public Double		RefTpBaseAngle = 0d;
	public int			CP1 = 0;
	public int			CP2 = 0;
	public int			CPmax = 1;
	/**
	 * Counter behind point-number allocation; it is saved in the header, so numbering continues
	 * across sessions.
	 */
	private int	mPointNumber = 0;
	public Boolean		DMS = false;
	public Boolean		GPS = false;
	public Boolean		MSL = false;
	/**
	 * The defaults for Meters, InstHT and TargetHT are copied from the LaserData statics when the
	 * object is built, so a new survey starts from the current laser settings.
	 */
	public Boolean		Meters = LaserData.Meters;
	public Record.OrientationType Orientation = Record.OrientationType.Fore;
	public Boolean		PlotLabels = true;
	public Boolean		Reminders = true;
	public Boolean		Resection = false;
	public Boolean		StoreNotes = true;
	public Double		InstHT =  LaserData.InstHT;
    public Double		TargetHT =  LaserData.TargetHT;
	public Boolean		Traversing = false;
	public Double		TraverseTH = 0d;
	public Date dateCreated = new Date();
	/**
	 * At first this is the same Date object as dateCreated; it is replaced by a new Date in
	 * WriteFile or by the parsed value in setMS4dStringForm.
	 */
	public Date	dateModified = dateCreated;
	public AttributeCollection Attributes = new AttributeCollection();

	public Boolean		bReopeningResectionWithNewOriginRecAtEnd = false;
	public String 		Note = "";

	public Triangulation Tbase, Tsurface;
	public Boolean		bDrawContourLines = false;
	public Boolean		bDrawEdges = true;
	public Boolean		bVolumeAbove = false;
	public int iBaseCount = 0;
	public int iSurfaceCount = 0;
	public Double dblVolumeAbove = 0d;
	public Double DensityFactor = 0d;
	public String strMaterialName = "";
	public String strSurfaceNote = "";
	public String strProjectedBaseNote = "";
	public String strBaseNote = "";
	public Double Volume = 0d;
	public Double Weight = 0d;
	public String strVolumeUnits = "";
	public String strWeightUnits = "";
	public String Name;
	/**
	 * Left null by the no-argument constructor until ReadFileHeader sets it. It is false when the
	 * header line could not be read or parsed.
	 */
	public Boolean ValidHeader;
	
	public static final String SEPCHAR = "|";   // needs to Pattern.quote() for split!

	public static String cleanFileName(String name) {
		// String.replace removes every occurrence of each suffix, not only a trailing one.
		String tmp = name.replace(Globals.FileSuffix3d, "");
		return tmp.replace(Globals.FileSuffix4d, "");
	}
	
	public String getCleanFileName() {
		return cleanFileName(Name);
	}
	
	public String getReportDirectoryFullPath() {
		// Built from the name of the survey loaded in Globals.cFile, not from this instance's
		// Name.
		return Globals.MapSmartDirString + cleanFileName(Globals.cFile.Name) + File.separator;
	}

	public String getReportDirectoryName() {
		return cleanFileName(Globals.cFile.Name);
	}
	
	public SurveyFile() {
		
	}

	public SurveyFile(String name) {
		Name = name;
		ValidHeader = true;
	}
	
	/*
	 * Static Methods
	 */
	public static String[] getFileNames() {
		String[] fileNames = {};
		if (!Globals.ValidSDcard)
			return fileNames;
		
		FilenameFilter filter;
		filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean accepted = false;
				filename = filename.toLowerCase();
				// The length check drops a file named only by the suffix. The name is lowercased
				// before it is compared with the suffix constants.
				if ((filename.endsWith(Globals.FileSuffix3d) && filename.length() > Globals.FileSuffix3d.length()) ||
					(filename.endsWith(Globals.FileSuffix4d) && filename.length() > Globals.FileSuffix4d.length()))
					accepted = true;
				return accepted;
			}
		};
		
		ArrayList<String> names = new ArrayList<String>();
		File[] files = Globals.MapSmartDataDir.listFiles(filter);
		// listFiles returns null when the directory cannot be read, which gives an empty list.
		if (files == null)
			return fileNames;
		for (File file : files) {
			names.add(file.getName());
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		fileNames = names.toArray(new String[names.size()]);		
		
		return fileNames;
	}
	
	public static String[] getFileTemplateNames() {
		String[] fileNames = {};
		if (!Globals.ValidSDcard)
			return fileNames;

		FilenameFilter filter;
		filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean accepted = false;
				String lowercase = filename.toLowerCase();
				if ((lowercase.endsWith(Globals.FileSuffixTemplate3d) && lowercase.length() > Globals.FileSuffixTemplate3d.length()) ||
					(lowercase.endsWith(Globals.FileSuffixTemplate4d) && lowercase.length() > Globals.FileSuffixTemplate4d.length()))
					accepted = true;
				return accepted;
			}
		};

		ArrayList<String> names = new ArrayList<String>();
		File[] files = Globals.MapSmartDataDir.listFiles(filter);
		if (files == null)
			return fileNames;
		for (File file : files) {
			names.add(file.getName());
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		fileNames = names.toArray(new String[names.size()]);

		return fileNames;
	}
	
	public static ArrayList<SurveyFileListEntry> getSurveyFileListEntries(Context context) {
		ArrayList<SurveyFileListEntry> sfles = new ArrayList<SurveyFileListEntry>();
		if (!Globals.ValidSDcard)
			return sfles;

		FilenameFilter filter;
		filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean accepted = false;
				filename = filename.toLowerCase();
				// Unlike getFileNames, this filter has no length check, so a file named only by a
				// suffix is also listed.
				if (filename.endsWith(Globals.FileSuffix4d) || filename.endsWith(Globals.FileSuffix3d))
					accepted = true;
				return accepted;
			}
		};
		
		SurveyFileListEntry sfle;
		SurveyFile sf;
		File[] files = Globals.MapSmartDataDir.listFiles(filter);
		if (files == null)
			return sfles;
		// Sorted without regard to case, matching the order getFileNames gives.
		Arrays.sort(files, new Comparator<File>(){
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			} });
		
		for (File file : files) {
			try {
				sfle = new SurveyFileListEntry();
				// ReadFileHeader catches its own parse errors, so a file with an unreadable header
				// is still listed with the default header values. The catch below only skips a
				// file when building the entry itself throws.
				sf = ReadFileHeader(file);
				sfle.Detail = sf.GPS ? "GPS" : "";
				if (sf.Resection)
					sfle.Detail += " " + Globals.context.getString(R.string.CAP_RESECTION);		// First character is a space		
				sfle.SurveyName = sf.Name;
				sfle.SurveyMethod = sf.SurveyMethodString(context);
				sfle.LaserModel = sf.LaserModel;
				// This is the allocation counter stored in the header, not a count of records.
				sfle.Points = sf.MaxPointNumber();
				sfles.add(sfle);
			}
			catch (Exception ex) {}
		}

		return sfles;
	}
	
	/*
	 * Instance Methods
	 */
	public String getDateModifiedString() {
		return dateCreated.toString();
	}
	
	/**
	 * Writes 28 fields, indices 0 to 27, in exactly the order setMS4dStringForm reads them. None
	 * of the text fields may contain SEPCHAR, or every later index would shift.
	 */
	public String getMS4dStringForm() {
		StringBuilder line;
		line = new StringBuilder();
		line.append(Integer.toString(SurveyFileVersion));
		line.append(SEPCHAR);
		line.append(SurveyMethod.toString());
		line.append(SEPCHAR);
		line.append(LaserModel);
		line.append(SEPCHAR);
		line.append(ClassificationMode.toString());
		line.append(SEPCHAR);
		line.append(Utilities.toUSAg(RefAzimuth));
		line.append(SEPCHAR);
		line.append(Utilities.toUSAg(RefHeight));
		line.append(SEPCHAR);
		line.append(Utilities.toUSAg(RefTpBaseAngle));
		line.append(SEPCHAR);
		line.append(Integer.toString(CP1));
		line.append(SEPCHAR);
		line.append(Integer.toString(CP2));
		line.append(SEPCHAR);
		line.append(Integer.toString(CPmax));
		line.append(SEPCHAR);
		line.append(Integer.toString(mPointNumber));
		line.append(SEPCHAR);
		line.append(DMS.toString());
		line.append(SEPCHAR);
		line.append(GPS.toString());
		line.append(SEPCHAR);
		line.append(MSL.toString());
		line.append(SEPCHAR);
		line.append(Meters.toString());
		line.append(SEPCHAR);
		line.append(Resection.toString());
		line.append(SEPCHAR);
		line.append(Orientation.toString());
		line.append(SEPCHAR);
		line.append(PlotLabels.toString());
		line.append(SEPCHAR);
		line.append(Reminders.toString());
		line.append(SEPCHAR);
		line.append(StoreNotes.toString());
		line.append(SEPCHAR);
		line.append(Utilities.toUSAn(InstHT));
		line.append(SEPCHAR);
		line.append(Utilities.toUSAn(TargetHT));
		line.append(SEPCHAR);
		line.append(Utilities.toUSAn(TraverseTH));
		line.append(SEPCHAR);
		line.append(Traversing.toString());
		line.append(SEPCHAR);
		line.append(Utilities.toDateUSA(dateCreated));
		line.append(SEPCHAR);
		line.append(Utilities.toDateUSA(dateModified));
		line.append(SEPCHAR);
		line.append(Attributes.getStringForm());
		line.append(SEPCHAR);
	    // An empty note is written as "~" because String.split drops trailing empty strings, so an
	    // empty last field would leave no element 27 to read.
	    line.append(Note.length() > 0 ? Note : "~");
	 
		return line.toString();
	}
	
	public void setMS4dStringForm(String line) {
		// Each field is parsed by its fixed index. A short line throws
		// ArrayIndexOutOfBoundsException, and a bad enum or number throws too; ReadFileHeader and
		// ReadFile catch these.
		String[] elements = line.split(Pattern.quote(SEPCHAR));
		SurveyFileVersion = Integer.parseInt(elements[0]);
		SurveyMethod = SurveyMethodType.valueOf(elements[1]);
		LaserModel = elements[2];
		ClassificationMode = Feature.Mode.valueOf(elements[3]);
		RefAzimuth = Double.parseDouble(elements[4]);
		RefHeight = Double.parseDouble(elements[5]);
		RefTpBaseAngle = Utilities.fromUSA(elements[6]);
		CP1 = Integer.parseInt(elements[7]);
		CP2 = Integer.parseInt(elements[8]);
		CPmax = Integer.parseInt(elements[9]);
		mPointNumber = Integer.parseInt(elements[10]);
		DMS = Boolean.parseBoolean(elements[11]);
		GPS = Boolean.parseBoolean(elements[12]);
		MSL = Boolean.parseBoolean(elements[13]);
		Meters = Boolean.parseBoolean(elements[14]);
		Resection = Boolean.parseBoolean(elements[15]);
		Orientation = Record.OrientationType.valueOf(elements[16]);
		PlotLabels = Boolean.parseBoolean(elements[17]);
		Reminders = Boolean.parseBoolean(elements[18]);
		StoreNotes = Boolean.parseBoolean(elements[19]);
		InstHT = Utilities.fromUSA(elements[20]);
		TargetHT = Utilities.fromUSA(elements[21]);
		TraverseTH = Utilities.fromUSA(elements[22]);
		Traversing = Boolean.parseBoolean(elements[23]);
		dateCreated = Utilities.fromDateUSA(elements[24]);
		dateModified = Utilities.fromDateUSA(elements[25]);
		// A fresh collection is made so that attributes from an earlier header do not carry over.
		Attributes = new AttributeCollection();
		Attributes.setStringForm(elements[26]);	

		Note = elements[27].equals("~") ? "" : elements[27];
	}

	/**
	 * Older header layout with 17 or 18 fields. It has no version, laser model, DMS, MSL,
	 * resection, TraverseTH, dates or attributes, so those keep their current values.
	 */
	public void setMS3dStringForm(String line) {
		String[] elements = line.split(Pattern.quote(SEPCHAR));
		SurveyMethod = SurveyMethodType.valueOf(elements[0]);
		ClassificationMode = Feature.Mode.valueOf(elements[1]);
		RefAzimuth = Double.parseDouble(elements[2]);
		RefHeight = Double.parseDouble(elements[3]);
		CP1 = Integer.parseInt(elements[4]);
		CP2 = Integer.parseInt(elements[5]);
		CPmax = Integer.parseInt(elements[6]);
		mPointNumber = Integer.parseInt(elements[7]);
		GPS = Boolean.parseBoolean(elements[8]);
		Meters = Boolean.parseBoolean(elements[9]);
		Orientation = Record.OrientationType.valueOf(elements[10]);
		PlotLabels = Boolean.parseBoolean(elements[11]);
		Reminders = Boolean.parseBoolean(elements[12]);
		StoreNotes = Boolean.parseBoolean(elements[13]);
		InstHT = Utilities.fromUSA(elements[14]);
		TargetHT = Utilities.fromUSA(elements[15]);
		Traversing = Boolean.parseBoolean(elements[16]);
        // The note field is optional here. The text "null" or "false" counts as no note, and Note
        // then keeps its current value.
        if (elements.length > 17 && !elements[17].equalsIgnoreCase("null") && !elements[17].equalsIgnoreCase("false"))
		    Note = elements[17];
	}
	
	public String SurveyMethodString(Context context) {
		String str = "";
		
		switch (SurveyMethod) {
		case stBaseline:
			str = context.getString(R.string.OPT_BASELINEOFFSET);
			break;		
		case stRadialAE:
			str = context.getString(R.string.OPT_RADIALWITHANGLE);
			break;
		case stRadialAZ:
			str = context.getString(R.string.OPT_RADIALWITHAZIMUTH);
			break;			
		case stRangeRange:
			str = context.getString(R.string.OPT_RANGETRIANGULATION);
			break;
		// stRadialTP shares its label with stRadialAE, and the next case gives the two volume
		// types one label; stUndefined falls to the empty default.
		case stRadialTP:
			str =context.getString(R.string.OPT_RADIALWITHANGLE);
			break;
		case stVolumeAE: case stVolumeTP:
			str =context.getString(R.string.OPT_VOLUMEWITHANGLE);
			break;
		case stVolumeAZ:
			str =context.getString(R.string.OPT_VOLUMEWITHAZIMUTH);
			break;
		default:
			str = "";
			break;
		}
		
		return str;
	}
	
	/**
	 * Pre-increments and returns the new maximum. With the default CPmax of 1, the first call
	 * returns 2.
	 */
	public int AllocateCP() {
		CPmax++;
		return CPmax;
	}
	
	/*
	 * Point Number Allocation
	 */
	public int AllocatedPointNumber() {
		// Pre-increments, so with the counter at 0 the first call returns 1 and the next returns
		// 2.
		mPointNumber++;
		return mPointNumber;
	}
	
	public int AnticipatedPointNumber() {
		// Peeks at the number the next AllocatedPointNumber call will return, without using it up.
		return mPointNumber + 1;
	}
	
	public void DeallocateLastPointNumber() {
		// Undoes one AllocatedPointNumber call, so the next allocation hands out the same number
		// again.
		mPointNumber--;
	}
	
	public Boolean isValidPointNumber(int PointNumber) {
		Boolean found = false;
		// Every record is visited; once found is true, later records cannot reset it. The method
		// returns true if any record has the number.
		for (Record record : Globals.records) {
			if (record.PointNumber == PointNumber) {
				found = true;
				continue;
			}
		}
		
		return found;
	}
	
	public int MaxPointNumber() {
		return mPointNumber;
	}
		
	/*
	 * Deletion related methods
	 */
	
	public static void bl_delete_point_by_pdrecidx() {
	// Must run before Remove, because it reads the last record, which may be the one about to go.
	preserveLastRecord();
	Globals.record = null;
	Globals.records.Remove(Globals.PDRecIdx);
    // Keeps PDRecIdx on a valid index after removal. When the list becomes empty, it becomes -1.
    if (Globals.PDRecIdx >= Globals.records.size())
        Globals.PDRecIdx = Globals.records.size() - 1;
    HashSupport.HashRefresh();
    WriteFile();
}
	
	/**
	 * Globals.record must not be null here, because its CpNum is read first.
	 */
	public static void rae_delete_point_by_pdrecidx() {
		/* this method deletes the record at PDRecIdx; for a control point that is not the last record
	 * 	the records related to it are deleted as well */	
	
	if (Globals.record.CpNum != 0 && Globals.PDRecIdx != (Globals.records.size() - 1)) {
        // this is a resection record, delete all related records if not last rec
        for (int i = Globals.records.size() - 1; i > 1; i--) {
            // Deleting from the end moves the target record down once a lower one goes, so
            // PDRecIdx is moved down with it.
            if (i != Globals.PDRecIdx) {
                // Related records are found against the record now at PDRecIdx. Since PDRecIdx is
                // moved down as lower records go, each pass compares with the same record. Indices
                // 0 and 1 are never removed by this loop.
                if (Globals.records.ENrelated(Globals.records.get(Globals.PDRecIdx).PointNumber, Globals.records.get(i).PointNumber)) {
                    Globals.records.Remove(i);
                    if (i < Globals.PDRecIdx)
                        Globals.PDRecIdx--;
                }
            }
        }
    }
    else if (Globals.record.CpNum > 0 && Globals.cFile.CPmax > 1) {
        // release the highest CP number if it belongs to this record
        if (Globals.record.CpNum == Globals.cFile.CPmax)
            Globals.cFile.CPmax--;
    }

    preserveLastRecord();
    Globals.record = null;
    Globals.records.Remove(Globals.PDRecIdx);
    // keep the current CP1 pointing at an existing control point
    if (Globals.records.size() > 1) {
        Record last = Globals.records.LastRecord();
        // Falls back to the last record's own CpNum when it has one, otherwise to the CP1 it
        // refers to; it is only used when the current CP1 is no longer valid.
        int PointNumber = (last.CpNum > 0) ? last.CpNum : last.CP1;
        if (!Globals.records.isValidCPNumber(Globals.cFile.CP1))
            Globals.cFile.CP1 = PointNumber;
    }
    else
        Globals.cFile.CP1 = 1;
	// Same clamp as the other delete methods, done after the CP1 fix-up.
	if (Globals.PDRecIdx > Globals.records.size() - 1) Globals.PDRecIdx = Globals.records.size() - 1;
	HashSupport.HashRefresh();
    WriteFile();
}
	
	/**
	 * Does the same steps as bl_delete_point_by_pdrecidx.
	 */
	public static void rr_delete_point_by_pdrecidx() {
	
	preserveLastRecord();
	Globals.record = null;
	Globals.records.Remove(Globals.PDRecIdx);
    if (Globals.PDRecIdx >= Globals.records.size())
        Globals.PDRecIdx = Globals.records.size() - 1;
    HashSupport.HashRefresh();
    WriteFile();
}


    private static void preserveLastRecord() {
        // When the record at the end is the one cLastRecord refers to, cLastRecord gets a copy of
        // that last record, built from its string form so it does not share an object that may be
        // about to be removed.
        if (Globals.cLastRecord != null && Globals.records.LastRecord().PointNumber == Globals.cLastRecord.PointNumber) {
            Globals.cLastRecord = new Record();
            Globals.cLastRecord.setStringForm(Globals.records.LastRecord().getStringForm());
        }
    }

	public static Boolean ReportDirectoryExists(String name) {
        // Builds the path from MapSmartDir and a separator, and only tests whether the path
        // exists, so a plain file with that name also counts.
        File directory = new File(Globals.MapSmartDir + File.separator + name);
        return directory.exists();
    }
	
	public static Boolean DeleteReportDirectory(String name) {
		try {
			File directory = new File(Globals.MapSmartDir, name);
			
			// Only the direct entries are deleted. File.delete on a directory succeeds only when
			// the directory is empty, so the returned value shows whether it was fully cleared.
			if (directory.isDirectory()) {
				String[] contents = directory.list();
				for (int i = 0; i < contents.length; i++) {
					new File(directory, contents[i]).delete();
				}
			}
			
			return directory.delete();
		}
		catch (Exception ex) {
			String message = ex.getMessage();
		}
		
		return false;
	}

	public static Boolean DeleteSurveyFile(String name) {
		try {
			// The name is added straight to the data directory path, so it must include its
			// suffix. Returns false when the file could not be deleted.
			File file = new File(Globals.MapSmartDataDirString + name);
			return file.delete();
		}
		catch (Exception ex) {
			String message = ex.getMessage();
		}

		return false;
	}

	/*
	 * File Reading and Writing
	 */
	public static SurveyFile ReadFileHeader(File file) {
		BufferedReader reader;
		String line;
		SurveyFile sf = new SurveyFile();
		// Stays false unless the whole header line parses. An empty file gives a null line, and
		// the failed parse leaves it false.
		sf.ValidHeader = false;
		
		try {
			reader = new BufferedReader(new FileReader(file));
			
			sf.Name = file.getName();
			line = reader.readLine();
			
			// A name with neither suffix parses nothing but still returns with ValidHeader true
			// and default values.
			if (sf.Name.endsWith(Globals.FileSuffix4d))
				sf.setMS4dStringForm(line);
			else if (sf.Name.endsWith(Globals.FileSuffix3d))
				sf.setMS3dStringForm(line);
			
			reader.close();
		}
		catch (IOException ex) {
			return sf;
		}
		catch (Exception ex2) {
			return sf;
		}
		
		sf.ValidHeader = true;
		return sf;
	}
	
	public static Boolean ReadFile(String filename) {
		BufferedReader reader;
		File file;
		String line;
		Boolean fourdFormat = false;
		Boolean offsetPointNumbers = false;
		
		try {
			file = new File(Globals.MapSmartDataDirString + filename);
			reader = new BufferedReader(new FileReader(file));
			
			// The shared survey, records and results are replaced before parsing starts. If
			// parsing fails partway, Globals keeps the partly loaded data and the method returns
			// false.
			Globals.cFile = new SurveyFile(filename);
			Globals.cFile.Name = filename;
			Globals.records = new RecordCollection();	// clear any old records
			Globals.results = new ResultCollection(); // create a blank one if not found
			
			line = reader.readLine();	// Read Header.
			// Template files are read with the same header layout as their non-template format.
			fourdFormat = (filename.endsWith(Globals.FileSuffix4d) ||
					       filename.endsWith(Globals.FileSuffixTemplate4d));
			
			if (fourdFormat) {
				Globals.cFile.setMS4dStringForm(line);
				// The header's heights become the current LaserData values used by later
				// measurements.
				LaserData.InstHT = Globals.cFile.InstHT;
				LaserData.RefHeight =  Globals.cFile.RefHeight;
				LaserData.TargetHT = Globals.cFile.TargetHT;
				LaserData.TraverseTH = Globals.cFile.TraverseTH;
				// The next line holds either the results or the first record
				
				line = reader.readLine();
				if (line != null) {	
					// Tells a record line from a results line by a leading digit, which matches
					// WriteFile writing the results line only when results exist. An empty second
					// line makes substring throw, so the read returns false.
					if ("0123456789".contains(line.substring(0,1))) {
						// Results, if present, are the second line; otherwise it's the first record
						Globals.record = new Record();
						Globals.record.setStringForm(line);
						Globals.records.add(Globals.record);
					}
					else
						Globals.results.setStringForm(line);
					while ((line = reader.readLine()) != null) {
						Globals.record = new Record();
						Globals.record.setStringForm(line);
						Globals.records.add(Globals.record);
					}
				}
			}
			else if (filename.endsWith(Globals.FileSuffix3d) || filename.endsWith(Globals.FileSuffixTemplate3d)) {
				Globals.cFile.setMS3dStringForm(line);
				LaserData.InstHT = Globals.cFile.InstHT;
				LaserData.RefHeight =  Globals.cFile.RefHeight;
				LaserData.TargetHT = Globals.cFile.TargetHT;
				// The next line holds either the results or the first record

				line = reader.readLine();

				if (line != null) {
					if ("0123456789".contains(line.substring(0, 1))) {
						// Results, if present, are the second line; otherwise it's the first record
						Globals.record = new Record();
						Globals.record.setStringForm(line);
						Globals.records.add(Globals.record);
					} else
						Globals.results.setStringForm(line);
					while ((line = reader.readLine()) != null) {
						Globals.record = new Record();
						Globals.record.setMS3DStringForm(line);
						// from a point numbered 0 on, all point numbers are shifted by 1000
						if (Globals.record.PointNumber == 0)
							offsetPointNumbers = true;
						// For example, records numbered 5, 0, 3 are stored as 5, 1000, 1003. The
						// record taken from the second line is never shifted.
						if (offsetPointNumbers)
							Globals.record.PointNumber += 1000;
                        Globals.records.add(Globals.record);
					}
				}
			}

            // Runs once after all records are loaded, the same call the delete methods make after
            // changing records.
            HashSupport.HashRefresh();
			
			reader.close();
		}
		catch (IOException ex) {
			return false;
		}
		catch (Exception ex2) {
			return false;
		}
		
		return true;
	}
	
	public static Boolean WriteFile() {
		FileWriter writer;
		BufferedWriter bufferedWriter;
		String fileName = "";
		
		try {
			fileName = Globals.cFile.Name;
			// A 3d name is saved under the matching 4d name, and a name with neither suffix gets
			// the 4d suffix added. Globals.cFile.Name itself is not changed, so every later write
			// converts it again.
			if (!fileName.endsWith(Globals.FileSuffix4d))
				fileName = fileName.replace(Globals.FileSuffix3d, "") + Globals.FileSuffix4d;  // convert to 4d
			// Set before the header is serialized, so the saved header carries the time of this
			// write.
			Globals.cFile.dateModified = new Date();
				
			File file = new File(Globals.MapSmartDataDirString + fileName);
			// Overwrites the whole file each time. Lines end with CRLF, which
			// BufferedReader.readLine in ReadFile accepts.
			writer = new FileWriter(file, false);
			bufferedWriter = new BufferedWriter(writer);
			
			// Survey Header
			bufferedWriter.append(Globals.cFile.getMS4dStringForm() + "\r\n");
			// Results
			if (Globals.results.size() > 0)
				bufferedWriter.append(Globals.results.getStringForm() + "\r\n");
			// PointDatabase
			for (int i = 0; i < Globals.records.size(); i++)
				bufferedWriter.append(Globals.records.get(i).getStringForm() + "\r\n");

			bufferedWriter.close();
			writer.close();
		}
		catch (IOException ex) {
			Utilities.logError(ex, "WriteFile");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Saves under the given name without adding any suffix. It writes no results line, uses the
	 * record template form, and leaves dateModified unchanged.
	 */
	public static Boolean WriteFileTemplate(String filename) {
		FileWriter writer;
		BufferedWriter bufferedWriter;
		
		try {
			writer = new FileWriter(Globals.MapSmartDataDirString + filename, false);
			bufferedWriter = new BufferedWriter(writer);
			
			// Survey Header
			bufferedWriter.append(Globals.cFile.getMS4dStringForm() + "\r\n");
			// PointDatabase
			for (int i = 0; i < Globals.records.size(); i++)
				bufferedWriter.append(Globals.records.get(i).getTemplateStringForm() + "\r\n");
									
			bufferedWriter.close();
			writer.close();
		}
		catch (IOException ex) {
			Utilities.logError(ex, "WriteFileTemplate");
			return false;
		}
		
		return true;
	}	
}
