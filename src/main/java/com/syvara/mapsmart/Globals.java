/*
 * Holds the app's shared state in static fields and loads it at startup. InitializeMapSmart first
 * resets defaults. Only when external storage is mounted does it create the app folders, copy
 * sample surveys on first run, and fill the settings, laser list, survey type lists, densities and
 * GPS points from files or fixed tables; ValidSDcard records whether that step finished. Settings
 * are stored as one pipe-separated line whose first field is a layout version, written by
 * SaveAppSettings and parsed by ReadAppSettings; densities and GPS points are stored one record
 * per line. context must be set before initialization, since resources and toasts are reached
 * through it.
 */
package com.syvara.mapsmart;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.syvara.mapsmart.Objects.Density;
import com.syvara.mapsmart.Objects.GPSprovider;
import com.syvara.mapsmart.Objects.LaserDescription;
import com.syvara.mapsmart.Objects.LaserDescriptionCollection;
import com.syvara.mapsmart.Objects.LatLon;
import com.syvara.mapsmart.Objects.PGhash;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.RecordCollection;
import com.syvara.mapsmart.Objects.ResultCollection;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.SurveyTypeDescription;
import com.syvara.mapsmart.Objects.SurveyTypeDescriptionCollection;
import com.syvara.mapsmart.Objects.ZoomMapView;
import com.syvara.mapsmart.SupportClasses.Classification;
import com.syvara.mapsmart.SupportClasses.GPS;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TruPointWLAN;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Globals
{
	public enum ReportType {allFormats, ascii, attributes_csv, attributes_txt, gpx, text, spreadsheet, cad, raw, pdf, smallBitmap, largeBitmap, Template}

	public static enum EditReturn {cPointDetailXYZ, cPointDetailRaw, cPointDetailDescription, cShotScreen}
	
	/**
	 * Not touched by InitializeMapSmart, so it keeps whatever value it was last given for the life
	 * of the process.
	 */
	public static EditReturn EditReturnDestination = EditReturn.cShotScreen;

	public static enum ShotProcNum {none, cBL, cRAE, cRAEHD, cRAEresectionLeftCP, cRAEresectionRightCP,
		cRAEresectionLeftCPgps, cRAEresectionRightCPgps, cRAEvolume,
		cRAZ, cRAZHD, cRAZresectionLeftCP, cRAZresectionRightCP,
		cRAZresectionLeftCPgps, cRAZresectionRightCPgps, cRAZvolume,
		cRRgpsoriginCp2SDINC, cRRoriginCp2SDINC, cRRoriginCp2X, cRR,
		cBTheight, cBTmissingLine,
		cRTPmissingLine, cTPorigin, cRTPresectionLeftCP, cRTPresectionRightCP, cRTPresectionLeftCPgps, cRTPresectionRightCPgps, cRTP, cRTPHD, cRTPheight, cRTrecover, cRTtraverse,
		cRTPvolume, cRTPvolumeTraverse, cRTPvolumeRecover}

	public static Boolean bVideoPlayed = false;
	public static Boolean bAutoShot = false;
	
	/**
	 * Filled only from field 3 of settings layouts 3 and 4, so it stays empty when an older
	 * settings line is read.
	 */
	public static String GPSproviderLastUsed = "";
	/**
	 * A Boolean field with no initializer is null until InitializeMapSmart sets it to false, so
	 * unboxing it earlier throws a NullPointerException.
	 */
	public static Boolean ModalDialogActive;
	
	public static Boolean DMS = false;
	public static Boolean MSL = false;
	public static Boolean PlotLabels = true;
	public static Boolean PlotNotes = true;
	public static Boolean RecallLastNote = true;
	public static Boolean Reminders = true;

	public static Boolean Beep = true;
	
	/**
	 * Like ModalDialogActive, this is null until InitializeMapSmart sets it.
	 */
	public static Boolean VolumeDataTableActive;
	public static Boolean StoreNotes = true;
	
	public static String PrivacyLink = "http://docs.example/Privacy-Policy.aspx";
	public static String ManualLink = "http://docs.example/AppManuals/Android/MapSmartVer4";
	/**
	 * Each directory string ends in a separator, so file names are appended directly, as in
	 * MapSmartDataDirString + DensityFile.
	 */
	public static String MapSmartDirString;
	public static File MapSmartDir;
	public static String MapSmartDataDirString;
	public static File MapSmartDataDir;
	public static String MapSmartEmailBackupDirString;
	public static File MapSmartEmailBackupDir;
	
	public static SurveyFile cFile;
	public static Record record;
	// Static variable to store points
	public static RecordCollection records;
	public static ResultCollection results;
	public static ArrayList<Density> densities;
	public static ArrayList<LatLon> gps_points;
	public static Record cLastRecord;
	
	public static String ReportEmail;

	public static ShotProcNum ShotProc; 

	// Hash tables for line, area, and curve types
	public static PGhash hshLines; 
	public static PGhash hshAreas;
	public static PGhash hshCurves;
	
	public static GPSprovider gpsProvider;
	public static GPS gps;

	public static ArrayList<GPSprovider> gpsProviders;
	
	public static int PDRecIdx;
	
	public static TruPointWLAN truPointWLAN;
	
	public static String MachineID;

	public static String StackTraceFile = "stack.trace";
	/**
	 * These two names are relative to MapSmartDataDirString, where the read and save methods below
	 * look for them.
	 */
	public static String GPSpointFile = "GPSpoints.lti";
	public static String DensityFile = "Densities.lti";
	public static Boolean GPSsurveyFlag = false;
	
	public static String VolumeReportCompanyName;
	public static String VolumeReportLocation;
	
	public static String callingClass = "";
	
	/**
	 * Set to true only after every step of the storage branch in InitializeMapSmart returns
	 * without throwing.
	 */
	public static Boolean ValidSDcard = false;
	
	// License Key
	public static String LicenseKey = "";
	
	// Product code
	public static int ProductKey = 12;
	
	/**
	 * Written as the first settings field; ReadAppSettings switches on that number to choose the
	 * field layout.
	 */
	public static int iSettingsVersion = 4;
	
	public static Context context;
	
	public static int LTIred = Color.parseColor("#A83338");
	
	public static SurveyTypeDescriptionCollection bluetoothSurveyDescriptions;
	public static SurveyTypeDescriptionCollection bluetoothAngleSurveyDescriptions;
	public static SurveyTypeDescriptionCollection bluetoothCompassSurveyDescriptions;
	public static SurveyTypeDescriptionCollection wlanSurveyDescriptions;
	public static LaserDescriptionCollection laserDescriptions;

	/**
	 * getDateTimeInstance without a locale uses the short date and time pattern of the device's
	 * default locale.
	 */
	public static DateFormat dateFormatUSA = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Prints at most seven fraction digits and drops trailing zeros; the integer part is not
	 * limited to three digits.
	 */
	public static DecimalFormat decimalDMSFormat = new DecimalFormat("###.#######"); 

	public static int pixelDensity;
	public static int pixelWidth;
	public static int pixelHeight;
	
	/**
	 * Field separator for the settings line; ReadAppSettings splits on it via Pattern.quote.
	 */
	private static final String SEPCHAR = "|";
	
	public static String FileSuffix3d = ".ms3d";
	public static String FileSuffix4d = ".ms4d";
	public static String FileSuffixTemplate3d = ".ms3dt";
	public static String FileSuffixTemplate4d = ".ms4dt";
	
	public static String LastNote = "";
	
	public static ZoomMapView zmap;
	
	public static SoundPool soundPool;
	public static AudioManager audioManager;
	public static int soundID;
	/**
	 * volume is passed as both the left and right level to SoundPool.play in runBeep, so it should
	 * lie between 0.0 and 1.0.
	 */
	public static float actVolume, maxVolume, volume;

	
	/**
	 * Resets the shared fields to fixed defaults, then, if storage is available, builds the folder
	 * tree and loads everything from disk. Values read later by ReadAppSettings overwrite most of
	 * these defaults, so the defaults survive only when there is no settings file or its version
	 * is unknown.
	 */
	public static void InitializeMapSmart()
	{	
		MachineID = "";
		
		DMS = false;
		gps = new GPS();
		MSL = false;

		LaserData.Meters = false;
		LaserData.InstHT = 5.5;
		LaserData.RefHeight = 0.0;
		LaserData.TargetHT = 0.0;
		LaserData.TraverseTH = 0.0;
		LaserData.AntennaHT = 0.0;
		LaserData.LaserModel = "";
		PDRecIdx = 0;
		PlotLabels = true;
		// The field starts as true, but this reset sets it to false before any settings are read.
		PlotNotes = false;
		Reminders = true;
		LaserData.Reshoot = false;
		ModalDialogActive = false;
		VolumeDataTableActive = false;
		
		VolumeReportCompanyName = "";
		VolumeReportLocation = "";
		
		ShotProc = ShotProcNum.none;

		ReportEmail = "";
		
		cLastRecord = null;
	
		// The application needs mounted external storage
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			// Default directory name
			File fl = Environment.getExternalStorageDirectory();
			try
			{
				MapSmartDirString = fl + File.separator + "MapSmart" + File.separator;
				MapSmartDir = new File(MapSmartDirString);
				
				// mkdir creates one level only; that works here because the parent is the storage
				// root.
				if ( ! MapSmartDir.exists())
					MapSmartDir.mkdir();
				
				MapSmartDataDirString = MapSmartDirString + "Data" + File.separator;
				MapSmartDataDir = new File(MapSmartDataDirString);
				// The data folder is created only on the first run, so the samples are copied only
				// then; deleted samples are not restored while the folder exists.
				if ( ! MapSmartDataDir.exists())
				{
					MapSmartDataDir.mkdir();

					copySampleFile(R.raw.sample1, "sample1.ms4d");
					copySampleFile(R.raw.sample2, "sample2.ms4d");
					copySampleFile(R.raw.sample3, "sample3.ms4d");
					copySampleFile(R.raw.sample4, "sample4.ms4d");
					copySampleFile(R.raw.sample5, "sample5.ms4d");
				}
				// The backup folder sits inside the data folder, which must already exist for this
				// mkdir to succeed.
				MapSmartEmailBackupDirString = MapSmartDataDirString + "EmailBackup" + File.separator;
				MapSmartEmailBackupDir = new File(MapSmartEmailBackupDirString);
				if ( ! MapSmartEmailBackupDir.exists())
					MapSmartEmailBackupDir.mkdir();
				
				// ReadAppSettings, ReadDensities and ReadGpsPoints catch their own exceptions, so
				// a failure inside them still leaves ValidSDcard true. ReadLasers and
				// ReadSurveyTypes can throw into the catch below.
				Classification.ReadCategories();
				
				ReadAppSettings();
				ReadLasers();
				ReadSurveyTypes();
				ReadDensities();
				ReadGpsPoints();
				
				ValidSDcard = true;
			}
			catch (Exception ex)
			{
				// Any exception in the storage branch marks the card invalid; the steps that
				// already ran keep their results.
				Utilities.logError(ex, "InitializeMapSmart");
				ValidSDcard = false;
			}
		} 
		else
		{
			ValidSDcard = false;
		}
	}
	
	/**
	 * Streams a raw resource into a file of the given name in the data folder, overwriting any
	 * file already there. Errors during the copy are logged and both streams are closed in
	 * finally. The outer catch covers failure to open the output file or to close a stream.
	 */
	private static void copySampleFile(int resID, String filename) 
	{
	    try 
	    {
			InputStream in = context.getResources().openRawResource(resID);
	        FileOutputStream out = new FileOutputStream(MapSmartDataDirString + filename);
	        try
	        {
	        	// 1 KB buffer
	        	byte[] buffer = new byte[1024];
	        	int read;
	        	// InputStream.read returns -1 at end of stream, so the loop ends there.
	        	while((read = in.read(buffer)) > 0)
	        	{
	        		out.write(buffer, 0, read);
	        	}
	        } 
	        catch (IOException e)
	        {
	        	Utilities.logError(e, "IOException copySampleFile " + filename);
	        }
	        catch (Exception e)
	        {
	        	Utilities.logError(e, "Exception copySampleFile "  + filename);
	        }
	        finally
	        {
	        	in.close();
	        	out.close();
	        }
	    } 
	    catch (IOException ex)
	    {
	    	Utilities.logError(ex, "IOException iex copySampleFile");
	    }
	}
	
	/**
	 * Plays the loaded sound at priority 1 with no loop at normal rate, then stops it after 350
	 * ms. Any exception, including an interrupt during the sleep, is swallowed, so a failed beep
	 * is silent.
	 */
	private static Runnable runBeep = new Runnable()
	{
		public void run()
	 	{
			 try    
			 { 
				 int sID = soundPool.play(soundID, volume, volume, 1, 0, 1f);
				 Thread.sleep(350);
				 soundPool.stop(sID);
			 }
			 catch(Exception e)
			 {				 
			 }
		}
	};
	
	/**
	 * Returns at once when Beep is off. Otherwise it starts a new thread for each call, so the 350
	 * ms sleep in runBeep never blocks the caller.
	 */
	public static void RunBeep()
	{

		if ( ! Beep)
			return;
		
		new Thread(runBeep).start();		
	}
	
	/**
	 * Writes the layout-4 line of 22 fields in the exact order ReadAppSettings case 4 reads them;
	 * adding or moving a field needs a new version number and a matching case.
	 */
	public static void SaveAppSettings()
	{
		try
		{
			// Field 3 holds the provider name, or "~" when no provider is chosen; ReadAppSettings
			// keeps "~" as is in GPSproviderLastUsed.
			String appString =
				Integer.toString(iSettingsVersion) + SEPCHAR +
				DMS.toString() + SEPCHAR +
				GPSsurveyFlag.toString() + SEPCHAR +
				((gpsProvider != null) ? gpsProvider.Name : "~") + SEPCHAR +
				MSL.toString() + SEPCHAR +
				LaserData.Meters.toString() + SEPCHAR +
				Beep.toString() + SEPCHAR +
				PlotLabels.toString() + SEPCHAR +
				LaserData.LaserModel + SEPCHAR +
				PlotNotes.toString() + SEPCHAR +
				Reminders.toString() + SEPCHAR +
				StoreNotes.toString() + SEPCHAR +
				RecallLastNote.toString() + SEPCHAR +
				Utilities.toUSAg(LaserData.InstHT) + SEPCHAR +
				Utilities.toUSAg(LaserData.TargetHT) + SEPCHAR +
				Utilities.toUSAg(LaserData.TraverseTH) + SEPCHAR +
				Utilities.toUSAg(LaserData.RefHeight) + SEPCHAR +
				Utilities.toUSAg(LaserData.AntennaHT) + SEPCHAR +
				Globals.VolumeReportCompanyName + SEPCHAR +
				Globals.VolumeReportLocation + SEPCHAR +
				LicenseKey + SEPCHAR +
				((ReportEmail.trim().length() == 0) ? "~" : ReportEmail.trim())
				;
			
			File pointFile = new File(Globals.MapSmartDataDirString + "MSsettings.lti");
			// The false argument truncates the file, so each save replaces the whole line.
			FileWriter appFile = new FileWriter(pointFile, false); 
			appFile.write(appString);
			appFile.close();
		}
		catch (Exception ex)
		{
			Log.e("SaveAppSettings", ex.getMessage());
		}
	}
	
	/**
	 * Reads only the first line of the settings file and assigns fields by their position for the
	 * stored version. An unknown version matches no case and changes nothing. A short line throws
	 * ArrayIndexOutOfBoundsException, which is caught, and the fields assigned before it keep
	 * their new values.
	 */
	public static void ReadAppSettings()
	{
		try
		{
			File pointFile = new File(Globals.MapSmartDataDirString + "MSsettings.lti");
			if (pointFile.exists())
			{
				BufferedReader appFile = new BufferedReader(new FileReader(pointFile));
				String sPointa = appFile.readLine();
				appFile.close();
				
				// The separator is quoted because a bare "|" in a regex is alternation and would
				// split between every character.
				String [] sPoint = sPointa.split(Pattern.quote(SEPCHAR));

				switch (Integer.parseInt(sPoint[0])) 
				{
					// Layout 1 has 17 fields: no provider name, traverse height, antenna height or
					// report company and location.
					case 1:
						DMS = Boolean.parseBoolean(sPoint[1]);
						GPSsurveyFlag = Boolean.parseBoolean(sPoint[2]);
						MSL = Boolean.parseBoolean(sPoint[3]);
						LaserData.Meters = Boolean.parseBoolean(sPoint[4]);
						Beep = Boolean.parseBoolean(sPoint[5]);
						PlotLabels = Boolean.parseBoolean(sPoint[6]);
						LaserData.LaserModel = sPoint[7];
						PlotNotes = Boolean.parseBoolean(sPoint[8]);
						Reminders = Boolean.parseBoolean(sPoint[9]);
						StoreNotes = Boolean.parseBoolean(sPoint[10]);
						RecallLastNote = Boolean.parseBoolean(sPoint[11]);
						LaserData.InstHT = Utilities.fromUSA(sPoint[12], 0.0);
						LaserData.TargetHT = Utilities.fromUSA(sPoint[13], 0.0);
						LaserData.RefHeight = Utilities.fromUSA(sPoint[14], 0.0);
						LicenseKey = sPoint[15];
						ReportEmail = ((sPoint[16].equals("~")) ? "" : sPoint[16]);
						break;
					// Layout 2 adds the antenna height at index 15, which shifts the license key
					// and email by one position.
					case 2:
						DMS = Boolean.parseBoolean(sPoint[1]);
						GPSsurveyFlag = Boolean.parseBoolean(sPoint[2]);
						MSL = Boolean.parseBoolean(sPoint[3]);
						LaserData.Meters = Boolean.parseBoolean(sPoint[4]);
						Beep = Boolean.parseBoolean(sPoint[5]);
						PlotLabels = Boolean.parseBoolean(sPoint[6]);
						LaserData.LaserModel = sPoint[7];
						PlotNotes = Boolean.parseBoolean(sPoint[8]);
						Reminders = Boolean.parseBoolean(sPoint[9]);
						StoreNotes = Boolean.parseBoolean(sPoint[10]);
						RecallLastNote = Boolean.parseBoolean(sPoint[11]);
						LaserData.InstHT = Utilities.fromUSA(sPoint[12], 0.0);
						LaserData.TargetHT = Utilities.fromUSA(sPoint[13], 0.0);
						LaserData.RefHeight = Utilities.fromUSA(sPoint[14], 0.0);
						LaserData.AntennaHT = Utilities.fromUSA(sPoint[15], 0.0);
						LicenseKey = sPoint[16];
						ReportEmail = ((sPoint[17].equals("~")) ? "" : sPoint[17]);
						break;
					// Layout 3 inserts the provider name at index 3 and the traverse height after
					// the target height; these shift every later index, for 20 fields in all.
					case 3:
						DMS = Boolean.parseBoolean(sPoint[1]);
						GPSsurveyFlag = Boolean.parseBoolean(sPoint[2]);
						GPSproviderLastUsed = sPoint[3];
						MSL = Boolean.parseBoolean(sPoint[4]);
						LaserData.Meters = Boolean.parseBoolean(sPoint[5]);
						Beep = Boolean.parseBoolean(sPoint[6]);
						PlotLabels = Boolean.parseBoolean(sPoint[7]);
						LaserData.LaserModel = sPoint[8];
						PlotNotes = Boolean.parseBoolean(sPoint[9]);
						Reminders = Boolean.parseBoolean(sPoint[10]);
						StoreNotes = Boolean.parseBoolean(sPoint[11]);
						RecallLastNote = Boolean.parseBoolean(sPoint[12]);
						LaserData.InstHT = Utilities.fromUSA(sPoint[13], 0.0);
						LaserData.TargetHT = Utilities.fromUSA(sPoint[14], 0.0);
						LaserData.TraverseTH = Utilities.fromUSA(sPoint[15], 0.0);
						LaserData.RefHeight = Utilities.fromUSA(sPoint[16], 0.0);
						LaserData.AntennaHT = Utilities.fromUSA(sPoint[17], 0.0);
						LicenseKey = sPoint[18];
						ReportEmail = ((sPoint[19].equals("~")) ? "" : sPoint[19]);
						break;
					// Layout 4 is the one SaveAppSettings writes: layout 3 plus company name and
					// location before the license key, 22 fields.
					case 4:
						DMS = Boolean.parseBoolean(sPoint[1]);
						GPSsurveyFlag = Boolean.parseBoolean(sPoint[2]);
						GPSproviderLastUsed = sPoint[3];
						MSL = Boolean.parseBoolean(sPoint[4]);
						LaserData.Meters = Boolean.parseBoolean(sPoint[5]);
						Beep = Boolean.parseBoolean(sPoint[6]);
						PlotLabels = Boolean.parseBoolean(sPoint[7]);
						LaserData.LaserModel = sPoint[8];
						PlotNotes = Boolean.parseBoolean(sPoint[9]);
						Reminders = Boolean.parseBoolean(sPoint[10]);
						StoreNotes = Boolean.parseBoolean(sPoint[11]);
						RecallLastNote = Boolean.parseBoolean(sPoint[12]);
						LaserData.InstHT = Utilities.fromUSA(sPoint[13], 0.0);
						LaserData.TargetHT = Utilities.fromUSA(sPoint[14], 0.0);
						LaserData.TraverseTH = Utilities.fromUSA(sPoint[15], 0.0);
						LaserData.RefHeight = Utilities.fromUSA(sPoint[16], 0.0);
						LaserData.AntennaHT = Utilities.fromUSA(sPoint[17], 0.0);
						VolumeReportCompanyName = sPoint[18];
						VolumeReportLocation = sPoint[19];
						LicenseKey = sPoint[20];
						ReportEmail = ((sPoint[21].equals("~")) ? "" : sPoint[21]);
						break;
				}
			}
			else
			{
				// No settings file yet; write the defaults
				SaveAppSettings();
			}
		}
		catch (Exception ex)
		{
			Log.e("ReadAppSettings", ex.getMessage());
		}
	}
	
	/**
	 * Rewrites the whole densities file with one getStringForm line per entry, each ending in
	 * CRLF. Any error is logged and the file may be left partly written.
	 */
	public static void SaveDensities()
	{
		try
		{
			File pointFile = new File(Globals.MapSmartDataDirString + DensityFile);
			
			FileWriter densityFile = new FileWriter(pointFile, false); 
			
			for (Density density : Globals.densities) 
			{
				densityFile.write(density.getStringForm() + "\r\n");
	        }
			
			densityFile.close();
		}
		catch (Exception ex)
		{
			Utilities.logError(ex, "WriteDensities");
		}
	}
	
	/**
	 * The list is replaced before reading, so a missing file gives an empty list, and a failure
	 * part way through keeps the entries parsed so far.
	 */
	public static void ReadDensities()
	{
		Globals.densities = new ArrayList<Density>();
		try
		{
			File pointFile = new File(Globals.MapSmartDataDirString + DensityFile);
			if (pointFile.exists())
			{
				String line;
				BufferedReader densityFile = new BufferedReader(new FileReader(pointFile));
				
				while((line = densityFile.readLine()) != null)
				{
					// Lines of five characters or fewer, blank lines included, are skipped rather
					// than parsed.
					if (line.length() > 5)
					{
						Density density = new Density();
						density.setStringForm(line);
						Globals.densities.add(density);
					}
				}
				densityFile.close();
			}
		}
		catch (Exception ex)
		{
			// A parse failure shows a long toast through Globals.context as well as logging, so
			// context must be valid here.
			Toast.makeText(Globals.context, Globals.context.getString(R.string.ERR_INVALIDDENSITIESFILE), Toast.LENGTH_LONG).show();
			Utilities.logError(ex, "ReadDensities");
		}
	}
	
	/**
	 * Rewrites the whole GPS points file, one point per CRLF-terminated line, and logs any error.
	 */
	public static void SaveGpsPoints()
	{
		try
		{
			File gpsFile = new File(Globals.MapSmartDataDirString + GPSpointFile);
			
			FileWriter gpstrackFile = new FileWriter(gpsFile, false); 
			
			for (LatLon point : Globals.gps_points) 
			{
				gpstrackFile.write(point.getStringForm() + "\r\n");
	        }
			
			gpstrackFile.close();
		}
		catch (Exception ex)
		{
			Utilities.logError(ex, "WriteGpsPoints");
		}
	}
	
	/**
	 * Unlike ReadDensities, this passes every line, blank ones included, to setStringForm.
	 */
	public static void ReadGpsPoints()
	{
		Globals.gps_points = new ArrayList<LatLon>();
		try
		{
			File gpsFile = new File(Globals.MapSmartDataDirString + GPSpointFile);
			if (gpsFile.exists())
			{
				String line;
				BufferedReader gpsFileIn = new BufferedReader(new FileReader(gpsFile));
				
				while((line = gpsFileIn.readLine()) != null)
				{
					LatLon latlon = new LatLon();
					latlon.setStringForm(line);
					Globals.gps_points.add(latlon);
				}
				gpsFileIn.close();
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(Globals.context, Globals.context.getString(R.string.ERR_INVALIDGPSPOINTSFILE), Toast.LENGTH_LONG).show();
			Utilities.logError(ex, "ReadGpsPoints");
		}
	}
	
	/**
	 * Builds the fixed list of six laser descriptions. Each has a model code, a label from string
	 * resources, two fixed strings, a connection type, a flag, a survey class and a survey method.
	 * Resources are read through Globals.context, so it must be set before this runs.
	 */
	private static void ReadLasers()
	{
		laserDescriptions = new LaserDescriptionCollection();
		laserDescriptions.add(new LaserDescription(LaserDescription.LaserModelCode.TP200B, 
												Globals.context.getResources().getString(R.string.LASER_TRUPULSE200B),
												"TruPulse 200B", "TP200B", LaserDescription.ConnectionTypeCode.Bluetooth, true, 
												LaserDescription.LaserSurveyClassCode.BluetoothWithoutAngle, SurveyFile.SurveyMethodType.stRangeRange));
		laserDescriptions.add(new LaserDescription(LaserDescription.LaserModelCode.TP200X, 
												Globals.context.getResources().getString(R.string.LASER_TRUPULSE200X),
												"TruPulse 200X", "TP200X", LaserDescription.ConnectionTypeCode.Bluetooth, false, 
												LaserDescription.LaserSurveyClassCode.BluetoothWithoutAngle, SurveyFile.SurveyMethodType.stRangeRange));
		// Shares its model code with the entry above; only the label, survey class and survey
		// method tell the two apart.
		laserDescriptions.add(new LaserDescription(LaserDescription.LaserModelCode.TP200X, 
												Globals.context.getResources().getString(R.string.LASER_TRUPULSE200XTA),
												"TruPulse 200X w/ TA", "TP200X", LaserDescription.ConnectionTypeCode.Bluetooth, false, 
												LaserDescription.LaserSurveyClassCode.BluetoothWithAngle, SurveyFile.SurveyMethodType.stRadialAE));
		// The only WLAN entry, and its second fixed string is empty.
		laserDescriptions.add(new LaserDescription(LaserDescription.LaserModelCode.TruPoint300, 
												Globals.context.getResources().getString(R.string.LASER_TRUPOINT300),
												"TruPoint 300", "", LaserDescription.ConnectionTypeCode.WLAN, true, 
												LaserDescription.LaserSurveyClassCode.Wlan, SurveyFile.SurveyMethodType.stRadialTP));
		laserDescriptions.add(new LaserDescription(LaserDescription.LaserModelCode.TP360B, 
												Globals.context.getResources().getString(R.string.LASER_TRUPULSE360B),
												"TruPulse 360B", "TP360B", LaserDescription.ConnectionTypeCode.Bluetooth, true, 
												LaserDescription.LaserSurveyClassCode.BluetoothWithCompass, SurveyFile.SurveyMethodType.stRadialAZ));
		laserDescriptions.add(new LaserDescription(LaserDescription.LaserModelCode.TP360R, 
												Globals.context.getResources().getString(R.string.LASER_TRUPULSE360R),
												"TruPulse 360R", "TP360R", LaserDescription.ConnectionTypeCode.Bluetooth, true, 
												LaserDescription.LaserSurveyClassCode.BluetoothWithCompass, SurveyFile.SurveyMethodType.stRadialAZ));
	}
		
	/**
	 * Builds four survey type lists, one per laser survey class, each with labels from resources.
	 * iDefaultIndex is a position in add order, so reordering the adds changes which type is the
	 * default.
	 */
	private static void ReadSurveyTypes()
	{
		// Create a series of survey Types - Baseline offset, Radial, Range Range, for laser / angle / compass
		
		// TP200B
		bluetoothSurveyDescriptions = new SurveyTypeDescriptionCollection();
		bluetoothSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stBaseline, "Baseline Offset", Globals.context.getResources().getString(R.string.OPT_BASELINEOFFSET)));
		bluetoothSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stRangeRange, "Range Triangulation", Globals.context.getResources().getString(R.string.OPT_RANGETRIANGULATION)));
		// Default to range triangulation
		bluetoothSurveyDescriptions.iDefaultIndex = 1;
		
		// TP200X w/ angle
		bluetoothAngleSurveyDescriptions = new SurveyTypeDescriptionCollection();
		bluetoothAngleSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stRadialAE, "Radial with Angle", Globals.context.getResources().getString(R.string.OPT_RADIALWITHANGLE)));
		// Default to first one
		bluetoothAngleSurveyDescriptions.iDefaultIndex = 0;
		bluetoothAngleSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stVolumeAE, "Volume with Angle", Globals.context.getResources().getString(R.string.OPT_VOLUMEWITHANGLE)));
		
		// TP360B
		bluetoothCompassSurveyDescriptions = new SurveyTypeDescriptionCollection();
		bluetoothCompassSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stBaseline, "Baseline Offset", Globals.context.getResources().getString(R.string.OPT_BASELINEOFFSET)));
		bluetoothCompassSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stRangeRange, "Range Triangulation", Globals.context.getResources().getString(R.string.OPT_RANGETRIANGULATION)));
		bluetoothCompassSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stRadialAZ, "Radial with Azimuth", Globals.context.getResources().getString(R.string.OPT_RADIALWITHAZIMUTH)));
		// Default to radial AZ
		bluetoothCompassSurveyDescriptions.iDefaultIndex = 2;
		bluetoothCompassSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stVolumeAZ, "Volume with Azimuth", Globals.context.getResources().getString(R.string.OPT_VOLUMEWITHAZIMUTH)));
		
		// TP300
		wlanSurveyDescriptions = new SurveyTypeDescriptionCollection();
		wlanSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stRadialTP, "Radial with Angle", Globals.context.getResources().getString(R.string.OPT_RADIALWITHANGLE)));
		// Default to first one
		wlanSurveyDescriptions.iDefaultIndex = 0;
		wlanSurveyDescriptions.add(new SurveyTypeDescription(SurveyFile.SurveyMethodType.stVolumeTP, "Volume with Angle", Globals.context.getResources().getString(R.string.OPT_VOLUMEWITHANGLE)));
	}
}
