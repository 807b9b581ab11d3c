/*
 * Shows the app version and sets where the Up arrow leads. A class name stored in
 * Globals.callingClass takes priority, and it is cleared once used. Otherwise an open file leads
 * to Utilities.getReturnIntent, and with neither the Up arrow goes to ActivityMain. Two buttons
 * open the manual and privacy links.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogAboutMapSmart extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_mapsmart);
		Utilities.set_icon_images(findViewById(R.id.about_mapsmart));

		String version = null;

		try
		{
			// The versionName of this package, prefixed with the TXT_VERSION string.
			version = getString(R.string.TXT_VERSION) + " " + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		}
		catch(Exception e)
		{
			e.getMessage();
			// Any lookup failure falls back to a fixed text.
			version = "Version: <Not Found>";
		}
		((TextView)findViewById(R.id.about_version)).setText(version);
	}

	@Override
	public Intent getSupportParentActivityIntent()
	{
		Intent ret = new Intent(this, ActivityMain.class);

		if(Globals.callingClass != "")
		{
			try
			{
				// The class is found by name; if the lookup throws, ret stays the ActivityMain
				// intent.
				ret = new Intent(this, Class.forName(Globals.callingClass));
				// Cleared on both success and failure, so a later Up press does not reuse the
				// name.
				Globals.callingClass = "";
			}
			catch(Exception e){Globals.callingClass = "";}

			return(ret);
		}

		if(Globals.cFile != null)
		{
			ret = Utilities.getReturnIntent(this);
		}

		return ret;
	}

	public void launchManual(View v)
	{
		// Opens the link with whichever app handles a VIEW intent for it.
		startActivity(new Intent("android.intent.action.VIEW", Uri.parse(Globals.ManualLink)));
	}

	public void launchPrivacy(View v)
	{
		startActivity(new Intent("android.intent.action.VIEW", Uri.parse(Globals.PrivacyLink)));
	}
}
