/*
 * Holds a geographic point with a name, latitude and longitude in degrees, and an altitude kept in
 * meters, and does geodesic math on it. Distances and bearings come from Android's
 * Location.distanceBetween. The reverse problem, finding the point reached from a bearing and a
 * distance, is solved iteratively on the WGS-84 ellipsoid. Altitude is converted at the getters
 * and the setter using the global LaserData.Meters flag, so the stored value stays in meters. A
 * pipe-separated text form lets a point be saved and restored, and private helpers convert between
 * decimal degrees and colon-separated degree:minute:second text.
 */
package com.syvara.mapsmart.Objects;

import android.location.Location;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class LatLon
{
	/**
	 * The semi-axes are in meters and the flattening is a ratio; these three are used only by
	 * GPSdestination.
	 */
	private static double WGS_84_MAJOR_SEMIAXIS = 637_813_7.0;
	private static double WGS_84_FLATTENING = 0.0033528106647474805;
	private static double WGS_84_MINOR_SEMIAXIS = 6.356752314245E06;
	private static double MEAN_EARTH_RADIUS = 6_371_000;

	public String Name = "";
	public Double Latitude = 0.0;
	public Double Longitude = 0.0;
	/**
	 * Kept in meters; read it through getAltitude so the unit flag is applied.
	 */
	private Double mAltitude = 0.0;
	/**
	 * Field separator shared by getStringForm and setStringForm.
	 */
	private String SEPCHAR = "|";

	public LatLon()
	{
	}

	/**
	 * Copies the fields directly, so unlike the other constructors no range check runs.
	 */
	public LatLon(Record rec)
	{
		Latitude = rec.Latitude;
		Longitude = rec.Longitude;
		mAltitude = rec.getAltitude();
	}

	public LatLon(Double latitude, Double longitude, Double altitude)
	{
		// A NaN would pass both comparisons because they are false for NaN, so it needs its own
		// test.
		if (latitude < -180 || latitude > 180 || Double.isNaN(latitude)) throw new IllegalArgumentException("latitude=" + latitude);
		if (longitude < -180 || longitude > 180 || Double.isNaN(longitude)) throw new IllegalArgumentException("longitude=" + longitude);
		Latitude = latitude;
		Longitude = longitude;
		this.mAltitude = altitude;
	}

	public LatLon(String name, Double latitude, Double longitude, Double altitude)
	{
		Name = name;
		if (latitude < -180 || latitude > 180 || Double.isNaN(latitude)) throw new IllegalArgumentException("latitude=" + latitude);
		if (longitude < -180 || longitude > 180 || Double.isNaN(longitude)) throw new IllegalArgumentException("longitude=" + longitude);
		Latitude = latitude;
		Longitude = longitude;
		this.mAltitude = altitude;
	}

	public double getAltitude()
	{
		// Example: with LaserData.Meters false and 10 m stored, this returns 32.8084.
		return this.mAltitude * ((LaserData.Meters) ? 1.0 : 3.28084);
	}

	public void setAltitude(Double Altitude)
	{
		// Inverse of getAltitude: a value in the current display unit goes back to meters, so 100
		// ft is stored as about 30.48.
		mAltitude = Altitude / ((LaserData.Meters) ? 1.0 : 3.28084);
	}

	public String getLatitudeString()
	{
		return Utilities.toDMSstring(Degrees(Latitude));
	}

	public String getLongitudeString()
	{
		return Utilities.toDMSstring(Degrees(Longitude));
	}

	public String getAltitudeString()
	{
		// Same conversion as getAltitude, formatted with three decimals.
		return Utilities.FormatNum(this.mAltitude * ((LaserData.Meters) ? 1.0 : 3.28084), 3);
	}

	public Double Distance(LatLon ll)
	{
		// With a length of 3, distanceBetween also writes the initial and final bearings; only
		// index 0, the distance in meters, is used.
		float[] results = new float[3];
		android.location.Location.distanceBetween(Latitude, Longitude, ll.Latitude, ll.Longitude, results);
		// Going through Float.toString keeps the float's short decimal form, so 0.1f becomes 0.1
		// instead of the 0.10000000149011612 a plain widening gives.
		return Double.valueOf(Float.toString(results[0]));
	}

	public Double Bearing(LatLon ll)
	{
		float[] results = new float[2];
		Location.distanceBetween(Latitude, Longitude, ll.Latitude, ll.Longitude, results);
		// results[1] is the initial bearing in degrees and can be negative; the loops fold it into
		// 0..360, so -90 becomes 270.
		Double az = Double.valueOf(Float.toString(results[1]));

		while (az > 360)
			az -= 360;
		while (az < 0)
			az += 360;
		return az;
	}

	/**
	 * Solves the direct geodesic problem on WGS-84. From this point, a bearing in degrees and a
	 * ground distance in meters, it finds the destination latitude and longitude, and it adds
	 * dZmeters to the stored altitude.
	 */
	public LatLon GPSdestination(double ddegrees, double dmeters, double dZmeters)
	{
		double alpha1 = Radians(ddegrees);
		double sinAlpha1 = Math.sin(alpha1);
		double cosAlpha1 = Math.cos(alpha1);

		// Works on the reduced latitude, tan U = (1 - f) tan φ, which maps the ellipsoid onto an
		// auxiliary sphere.
		double tanReducedLatitude = (1 - WGS_84_FLATTENING) * Math.tan(Radians(Latitude));
		double cosReducedLatitude = 1 / Math.sqrt((1 + tanReducedLatitude * tanReducedLatitude));
		double sinReducedLatitude = tanReducedLatitude * cosReducedLatitude;

		// sigma1 is the angular distance on that sphere from the equator to the start point,
		// measured along the geodesic.
		double sigma1 = Math.atan2(tanReducedLatitude, cosAlpha1);
		double sinAlpha = cosReducedLatitude * sinAlpha1;
		double cosSquaredAlpha = 1 - sinAlpha * sinAlpha;
		// uSquared and the series terms a and b account for how the ellipsoid stretches the
		// geodesic at this azimuth.
		double uSquared = (Math.pow(WGS_84_MAJOR_SEMIAXIS, 2) - Math.pow(WGS_84_MINOR_SEMIAXIS, 2)) * cosSquaredAlpha / Math.pow(WGS_84_MINOR_SEMIAXIS, 2);
		double a = 1 + uSquared / 16384 * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));
		double b = uSquared / 1024 * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));

		// First guess for the arc length on the auxiliary sphere, without the ellipsoidal
		// correction; sigmaP starts at 2π so the loop runs at least once.
		double sigma = dmeters / (WGS_84_MINOR_SEMIAXIS * a);
		double sigmaP = 2 * Math.PI;

		double cos2SigmaM = Math.cos(2 * sigma1 + sigma);
		double sinSigma = Math.sin(sigma);
		double cosSigma = Math.cos(sigma);

		int iters = 0;

		// Refines sigma until it changes by less than 1e-12 radians; each pass recomputes the
		// correction deltaSigma from the previous sigma.
		while (Math.abs(sigma - sigmaP) > 1E-12)
		{
			iters++;
			if (iters >= 200) break;

			cos2SigmaM = Math.cos(2 * sigma1 + sigma);
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			double deltaSigma = b * sinSigma * (cos2SigmaM + b / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
					b / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));

			sigmaP = sigma;
			sigma = dmeters / (WGS_84_MINOR_SEMIAXIS * a) + deltaSigma;
		}
		// Reached after 200 passes; throwing here avoids returning a point built from an unsettled
		// sigma.
		if (iters > 199) throw new IllegalArgumentException("GPSdestination calculation failed to converge");

		double tmp = sinReducedLatitude * sinSigma - cosReducedLatitude * cosSigma * cosAlpha1;
		// phi2 is the destination latitude and lambda the longitude difference on the auxiliary
		// sphere; l then corrects lambda to the ellipsoid.
		double phi2 = Math.atan2(sinReducedLatitude * cosSigma + cosReducedLatitude * sinSigma * cosAlpha1,
				(1 - WGS_84_FLATTENING) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
		double lambda = Math.atan2(sinSigma * sinAlpha1, cosReducedLatitude * cosSigma - sinReducedLatitude * sinSigma * cosAlpha1);
		double c = WGS_84_FLATTENING / 16 * cosSquaredAlpha * (4 + WGS_84_FLATTENING * (4 - 3 * cosSquaredAlpha));
		double l = lambda - (1 - c) * WGS_84_FLATTENING * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));

		// The result goes through the range-checked constructor, so a longitude pushed past ±180
		// by Longitude + l is wrapped back into range first.
		double lon2 = Longitude + Degrees(l);
		if (lon2 > 180) lon2 -= 360; else if (lon2 < -180) lon2 += 360;
		// The altitude stays in meters because the raw mAltitude is used, not getAltitude.
		return new LatLon(Degrees(phi2), lon2, mAltitude + dZmeters);
	}

	/**
	 * Returns the offset from this point to _P02 as X/Y from azimuth and slope distance, and Z as
	 * the altitude difference.
	 */
	public Point3D XYZdestination(LatLon _P02)
	{
		Point3D rp = new Point3D();
		float[] results = new float[2];
		Location.distanceBetween(Latitude, Longitude, _P02.Latitude, _P02.Longitude, results);

		// A temporary Shot turns azimuth and slope distance into X and Y through CalcXYZ, which
		// gets a fresh Shot as its reference.
		Shot tmp = new Shot();
		tmp.AZ = Double.valueOf(Float.toString(results[1]));
		// The slope distance is scaled to feet when the current file is not in meters.
		tmp.SD = Double.valueOf(Float.toString(results[0])) * ((Globals.cFile.Meters) ? 1.0 : 3.28084);
		tmp.CalcXYZ(new Shot());

		// Z is set after CalcXYZ, so the altitude difference replaces whatever vertical value
		// CalcXYZ produced.
		tmp.Z = (_P02.getAltitude() - getAltitude()) / ((Globals.cFile.Meters) ? 1.0 : 3.28084);

		rp.X = tmp.X;
		rp.Y = tmp.Y;
		rp.Z = tmp.Z;

		return rp;
	}

	public String getStringForm()
	{
		// Produces Name|lat|lon|alt with the altitude in raw meters; a name containing the
		// separator would shift the fields when setStringForm reads them back.
		return Name + SEPCHAR + Utilities.toUSAg(Latitude) + SEPCHAR + Utilities.toUSAg(Longitude) + SEPCHAR + Utilities.toUSAg(mAltitude);
	}

	public void setStringForm(String sequence)
	{
		// Pattern.quote is needed because | means alternation in a regex; unquoted, split would
		// cut between every character.
		String[] tempList = sequence.split(Pattern.quote(SEPCHAR));
		// The fields are zeroed first, so a short or malformed string leaves the unparsed ones at
		// 0, and the empty catch stops at the first failure. Example: A|1.5 gives Name A, Latitude
		// 1.5, and 0 for longitude and altitude.
		mAltitude = 0.0;
		Latitude = 0.0;
		Longitude = 0.0;
		try
		{
			Name = tempList[0];
			Latitude = Double.parseDouble(tempList[1]);
			Longitude = Double.parseDouble(tempList[2]);
			mAltitude = Double.parseDouble(tempList[3]);
		}
		catch (Exception ex)
		{
		}
	}

	private static Double Degrees(Double radians)
	{
		return radians * 57.2957795131;
	}

	private static Double Radians(Double degrees)
	{
		return degrees * 0.017453292519;
	}

	/**
	 * Formats decimal degrees as [-]D:M:S with up to seven decimals of seconds; for example,
	 * -12.5042 gives -12:30:15.12.
	 */
	private static String toString(Double coordinate)
	{
		if (coordinate < -180 || coordinate > 180 || Double.isNaN(coordinate))
			throw new IllegalArgumentException("coordinate=" + coordinate);

		StringBuilder sb = new StringBuilder();
		// The sign is removed first so that floor works on the magnitude; flooring -12.5 would
		// give -13.
		if (coordinate < 0)
		{
			sb.append('-');
			coordinate = -coordinate;
		}
		DecimalFormat df = new DecimalFormat("###.#######");
		int degrees = (int) Math.floor(coordinate);
		sb.append(degrees);
		sb.append(':');
		coordinate -= degrees;
		coordinate *= 60.0;
		int minutes = (int) Math.floor(coordinate);
		sb.append(minutes);
		sb.append(':');
		coordinate -= minutes;
		coordinate *= 60.0;
		sb.append(df.format(coordinate));
		return sb.toString();
	}

	/**
	 * Parses D, D:M or D:M:S text, with an optional leading minus, back to decimal degrees. For
	 * example, -12:30:15 gives (12·3600 + 30·60 + 15) / 3600 = 12.504166..., which is then
	 * negated.
	 */
	private static Double fromString(String coordinateString)
	{
		if (coordinateString == null)
			throw new NullPointerException("coordinate");
		coordinateString = coordinateString.trim();
		boolean negative = false;
		if (coordinateString.charAt(0) == '-')
		{
			coordinateString = coordinateString.substring(1);
			negative = true;
		}
		StringTokenizer st = new StringTokenizer(coordinateString, ":");
		int tokenCount = st.countTokens();

		if (tokenCount < 1)
			throw new IllegalArgumentException("coordinate=" + coordinateString);
		try
		{
			String degString = st.nextToken();
			double degrees, minutes, seconds;
			// A single token is read as decimal degrees and returned without the range checks
			// below.
			if (tokenCount == 1)
			{
				degrees = Double.parseDouble(degString);
				return negative ? -degrees : degrees;
			}
			String minString = st.nextToken();
			// Once minutes are present, degrees must be an integer; minutes may be fractional only
			// when no seconds follow.
			degrees = Integer.parseInt(degString);
			if (st.hasMoreTokens())
			{
				minutes = Integer.parseInt(minString);
				String secString = st.nextToken();
				seconds = Double.parseDouble(secString);
			}
			else
			{
				minutes = Double.parseDouble(minString);
				seconds = 0;

			}
			// -180:0:0 is the only value allowed above 179 degrees; 180 without a minus, and
			// -180:0:1, are rejected.
			boolean isNegative180 = negative && (degrees == 180) &&
					(minutes == 0) && (seconds == 0);

			// deal with 180 being valid (and negative)
			if ((degrees < 0) || ((degrees > 179) && !isNegative180))
				throw new IllegalArgumentException("coordinate=" + coordinateString);
			if ((minutes < 0) || (minutes > 59))
				throw new IllegalArgumentException("coordinate=" + coordinateString);
			if ((seconds < 0) || (seconds >= 60))
				throw new IllegalArgumentException("coordinate=" + coordinateString);
			double result = degrees * 3600;
			result += minutes * 60;
			result += seconds;
			result /= 3600;
			if (negative)
				result = -result;
			return result;
		}
		catch (NumberFormatException ex)
		{
			// Number parse failures are rethrown as the same IllegalArgumentException the range
			// checks use.
			throw new IllegalArgumentException("coordinate=" + coordinateString);
		}
	}
}
