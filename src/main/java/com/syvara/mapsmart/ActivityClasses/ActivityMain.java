/*
 * Acts as the startup screen and main menu: sets up global state, gates the menu behind a license
 * check, and handles shutdown. onCreate resets session globals and records the display size. From
 * that size it picks the icon size code, resizes the opening screen, selects a GPS provider and
 * prepares the laser sound, then calls validateKey. validateKey either shows the menu or shows the
 * demo and license panel, playing the intro video once before that panel appears. Leaving this
 * screen by Back or Up calls ApplicationShutdown, which saves settings, closes the laser links and
 * ends the process.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.TopExceptionHandler;
import com.syvara.mapsmart.SupportClasses.Utilities;

import leica.disto.api.HardwareInterface.SensorState;

public class ActivityMain extends BaseActivity {
    /**
     * These view references are looked up once in onCreate and then shared by validateKey, the
     * video completion listener and showApplicationMenu to switch between the video, the menu and
     * the license panel.
     */
    private View contentFrame;
    private VideoView videoView;
    private View img_opening_screen;
    private View button_layout;
    private View license_layout;
    private VEditText txtLicense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup for exception handling
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        Globals.context = getApplicationContext();
        // Starting at the main screen clears the open survey, the last note and the last record,
        // so no earlier survey carries into this session.
        Globals.cFile = null;
        Globals.LastNote = "";
        Globals.cLastRecord = null;

        setContentView(R.layout.activity_main);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        contentFrame = findViewById(R.id.content_frame);
        videoView = (VideoView)this.findViewById(R.id.videoview);
        img_opening_screen = this.findViewById(R.id.img_opening_screen);
        button_layout = this.findViewById(R.id.button_layout);
        license_layout = this.findViewById(R.id.license_layout);
        txtLicense = (VEditText)findViewById(R.id.txtLicense);

        txtLicense.setText("");

        // Save the screen display size and density
        DisplayMetrics metrics = new DisplayMetrics();
        // The display is measured in pixels here. The size code below and the layout adjustments
        // that follow all depend on these values.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Globals.pixelHeight = metrics.heightPixels;
        Globals.pixelWidth = metrics.widthPixels;
        int density;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.densityDpi;
        Globals.pixelDensity = density;

        // choose the icon size set for the device display
        Utilities.resize_resources = this.getResources();
        Utilities.resize_package_name = this.getPackageName();
        // Cedar is the default. For example, 1024x600 gives Zeno20 and 1920x1080 gives SamsungS7.
        // A 1280x800 display stays Cedar because both tests are strict: a width of 800 is not
        // greater than 800.
        Utilities.resize_size = Utilities.resize_size_code.Cedar;

        if ((Globals.pixelHeight < 1200) && (Globals.pixelWidth <800)) {
            Utilities.resize_size= Utilities.resize_size_code.Zeno20;
        }
        if ((Globals.pixelHeight > 1200) && (Globals.pixelWidth >800)) {
            Utilities.resize_size= Utilities.resize_size_code.SamsungS7;
        }
        // The icon size code must be chosen before this call, because set_icon_images reads it.
        Utilities.set_icon_images(contentFrame);

        //resize the opening screen to fit the device display
        if (Globals.pixelHeight > 1280 || Globals.pixelDensity < 320) {
            View widget = findViewById(R.id.lasersoftlogo);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams( android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(40,20,40,20);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            widget.setLayoutParams(lp);

            android.widget.LinearLayout.LayoutParams lpNEW = new android.widget.LinearLayout.LayoutParams( android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            // The shared button layout params use 3-pixel vertical margins when the height is
            // under 800 pixels, otherwise 20.
            if (Globals.pixelHeight < 800){
                lpNEW.setMargins(40,3,40,3);
            } else {
                lpNEW.setMargins(40,20,40,20);
            }

            widget = findViewById(R.id.btnNew);
            // Only displays taller than 1280 pixels get the 128 icons. Exactly 1280 gets 15-pixel
            // vertical padding, and anything else gets 5.
            if (Globals.pixelHeight > 1280 ) {
                ((Button)widget).setCompoundDrawablesWithIntrinsicBounds(R.drawable.create_new_survey_128,0,0,0);
                widget.setPadding(20,10,40,10);
            } else {
                widget.setPadding(20,(Globals.pixelHeight==1280?15:5),40,(Globals.pixelHeight==1280?15:5));
            }
            widget.setLayoutParams(lpNEW);

            widget = findViewById(R.id.btnOld);
            if (Globals.pixelHeight > 1280 ) {
                ((Button)widget).setCompoundDrawablesWithIntrinsicBounds(R.drawable.savedsurveys_128,0,0,0);
                widget.setPadding(20,10,40,10);
            } else {
                widget.setPadding(20,(Globals.pixelHeight==1280?15:5),40,(Globals.pixelHeight==1280?15:5));
            }
            widget.setLayoutParams(lpNEW);

            widget = findViewById(R.id.btnExit);
            if (Globals.pixelHeight > 1280 ) {
                ((Button)widget).setCompoundDrawablesWithIntrinsicBounds(R.drawable.exitprogram_128,0,0,0);
                widget.setPadding(20,10,40,10);
            } else {
                widget.setPadding(20,(Globals.pixelHeight==1280?15:5),40,(Globals.pixelHeight==1280?15:5));
            }
            widget.setLayoutParams(lpNEW);
        }

        // For GPS
        Globals.InitializeMapSmart();
        try {
            Globals.gpsProviders = Globals.gps.getGpsProviders(this);
            // The provider whose Name matches the last one used is chosen. A last-used name that
            // matches nothing leaves gpsProvider unchanged.
            if (Globals.gpsProviders.size() > 0) {
                if (Globals.GPSproviderLastUsed.length() > 0) {
                    for (int i = 0; i < Globals.gpsProviders.size(); i++) {
                        if (Globals.gpsProviders.get(i).Name.equals(Globals.GPSproviderLastUsed)) {
                            Globals.gpsProvider = Globals.gpsProviders.get(i);
                            break;
                        }
                    }
                }
                // If no provider is chosen yet, the first one is used and its name is stored, so
                // the next start prefers it. With no providers at all, the stored name is cleared.
                if (Globals.gpsProvider == null) {
                    Globals.gpsProvider = Globals.gpsProviders.get(0);
                    Globals.GPSproviderLastUsed = Globals.gpsProvider.Name;
                }
            }
            else {
                Globals.GPSproviderLastUsed = "";
            }
        } catch (Exception e) {
            Utilities.logError(e, "ActivityMain - initializing GPS providers");
        }

        // For audio
        Globals.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The hardware volume keys now control the music stream, which is the stream the laser
        // sound plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The pool allows up to 10 simultaneous streams. The ID returned by load is what
        // ApplicationShutdown later passes to stop.
        Globals.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        Globals.soundID = Globals.soundPool.load(this, R.raw.laser, 1);
        Globals.actVolume = (float) Globals.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Globals.maxVolume = (float) Globals.audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is scaled into the 0 to 1 range. For example, a current volume of 6 out of a
        // maximum of 15 gives 0.4.
        Globals.volume = Globals.actVolume / Globals.maxVolume;

        // Continue on with the set up
        validateKey();
        // Instructions for obtaining a license key.
        TextView instruction = (TextView) findViewById(R.id.lblLicenseInstruction);
        instruction.setText("<body>Contact Example Survey Co. at 1-800-555-0100 to purchase "
                + "a License Key. If a key has already been purchased, visit Example Survey Co.'s "
                + "<a href='http://license.vendor.example/CustomerLogin.aspx'>"
                + "License Manager website</a>."
        );
        // This replaces the plain text set just above with an HTML-parsed version. The
        // LinkMovementMethod set below makes its link respond to taps.
        TextView instruction1 = (TextView)findViewById(R.id.lblLicenseInstruction);
        instruction1.setText(Html.fromHtml("<body>Contact Example Survey Co. at 1-800-555-0100 to purchase "
                + "a License Key. If a key has already been purchased, visit Example Survey Co.'s "
                + "<a href='http://license.vendor.example/CustomerLogin.aspx'>"
                + "License Manager website</a>.",
                null,
                null
                ));
        instruction1.setMovementMethod(LinkMovementMethod.getInstance());

        String machID = getText(R.string.CAP_MACHINEID) + Globals.MachineID;
        instruction = (TextView)findViewById(R.id.lblMachineID);
        instruction.setText(machID);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The machine ID is copied to the clipboard at startup and again on a long press of its
        // label, so the user can paste it when requesting a key.
        clipboard.setText(Globals.MachineID);
        instruction.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(Globals.MachineID);
                Toast.makeText(ActivityMain.this.getApplicationContext(), Globals.MachineID, Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    public void enable(View view) {
        // The typed key is uppercased and trimmed before it is stored. For example, " ab12 "
        // becomes "AB12". It is then checked again.
        Globals.LicenseKey = ((VEditText)this.findViewById(R.id.txtLicense)).getText().toString().toUpperCase().trim();
        validateKey();
    }

    private void validateKey () {
        // The key is checked against this device's ANDROID_ID and the product key. If the check
        // fails, the demo and license panel is shown; if it passes, the menu is shown.
        String imid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!Utilities.ValidateKey(imid, Globals.LicenseKey, Globals.ProductKey)) {
            int DemoDaysLeft = Utilities.demoDaysLeft();

            Button button = (Button) this.findViewById(R.id.btnDemo);
            // The demo button shows the days left and becomes invisible at zero or below, leaving
            // key entry as the only way forward.
            if (DemoDaysLeft > 0) {
                button.setText(this.getString(R.string.TXT_DEMO) + " " + Integer.toString(DemoDaysLeft) + " " + this.getString(R.string.TXT_DAYSLEFT));
                button.invalidate();
            } else {
                button.setVisibility(View.INVISIBLE);
            }

            // bVideoPlayed makes the intro video play at most once per process. After the first
            // time, later checks go straight to the license panel.
            if (!Globals.bVideoPlayed) {
                String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.makemap480;
                videoView.setVideoURI(Uri.parse(videoPath));

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoView.stopPlayback();
                        videoView.setVisibility(View.GONE);
                        videoView.invalidate();
                        // The completion listener runs after playback ends. It brings up the
                        // content frame with the license panel visible and the menu buttons
                        // hidden.
                        contentFrame = findViewById(R.id.content_frame);
                        contentFrame.setVisibility(View.VISIBLE);
                        contentFrame.invalidate();
                        img_opening_screen.setVisibility(View.INVISIBLE);
                        button_layout.setVisibility(View.INVISIBLE);
                        button_layout.invalidate();
                        license_layout.setVisibility(View.VISIBLE);
                        license_layout.invalidate();
                        Globals.bVideoPlayed = true;
                    }
                });
                videoView.start();
            } else {
                // This reaches the same end state as the completion listener, without playing the
                // video.
                videoView.setVisibility(View.GONE);
                videoView.invalidate();
                View v = findViewById(R.id.content_frame);
                v.setVisibility(View.VISIBLE);
                v.invalidate();
                img_opening_screen.setVisibility(View.INVISIBLE);
                button_layout.setVisibility(View.INVISIBLE);
                license_layout.setVisibility(View.VISIBLE);
            }
        } else {
            showApplicationMenu();
        }
    }

    private void showApplicationMenu() {
        // Setting bVideoPlayed here also keeps the intro video from playing later in the session.
        Globals.bVideoPlayed = true;
        videoView.setVisibility(View.GONE);
        videoView.invalidate();
        contentFrame.setVisibility(View.VISIBLE);
        contentFrame.invalidate();
        img_opening_screen.setVisibility(View.VISIBLE);
        button_layout.setVisibility(View.VISIBLE);
        license_layout.setVisibility(View.INVISIBLE);

        // Settings are saved each time the menu is reached, including when the menu is entered
        // through the demo button.
        Globals.SaveAppSettings();
        // The keyboard opened for key entry is closed. If that call throws, the window's input
        // mode is used to hide it instead.
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtLicense.getWindowToken(), 0);
        } catch (Exception e) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void demo(View view) {
        // This enters the menu without a key check. It is reachable only while the demo button is
        // visible, which means days remain.
        showApplicationMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen clears any shot procedure and callingClass, and closes the
        // Bluetooth laser link.
        Globals.ShotProc= Globals.ShotProcNum.none;
        Globals.callingClass = "";
        LaserData.closeBT();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The GPS is detached from its labels before it is stopped.
        if (Globals.gps != null) {
            Globals.gps.disconnectGPSfromLabels();
            Globals.gps.stopGPS();
        }
    }

    public void startNewFile(View view){
        // Creating a survey needs the SD card. Without it, only an error toast is shown.
        if (!Globals.ValidSDcard) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_SDCARDNOTFOUND), Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, ActivityNewFile.class);
        startActivity(i);
    }

    public void showFileList(View view) {
        if (!Globals.ValidSDcard) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_SDCARDNOTFOUND), Toast.LENGTH_LONG).show();
            return;
        }
        String[] fileNames = SurveyFile.getFileNames();
        // The saved surveys list is opened only when at least one file exists. An empty list shows
        // an error toast instead.
        if (fileNames.length == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.ERR_NOFILES), Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, ActivitySavedSurveys.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //this method that manages when a menu item is selected.
    //any item that is not otherwise handled by navigating up
    //to the parent activities is handed to the ActionBarOptionsHelp
    //class that is responsible for handling all the menu options.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up on this screen exits the whole application instead of navigating up.
        if(item.getItemId() == android.R.id.home){
            ApplicationShutdown();
            return true;
        }

        // Any other menu item is handed to ActionBarOptionsHelper before the default handling
        // runs.
        ActionBarOptionsHelper.handleOnItemSelected(getBaseContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }

    protected static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when no view has focus. The resulting exception is
            // swallowed, so the call does nothing in that case.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception ignore) {}
    }

    @Override
    public void onBackPressed() {
        // called when hardware back button is pressed
        ApplicationShutdown();
    }

    public void exitApplication(View view) {
        ApplicationShutdown();
    }

    private void ApplicationShutdown() {
        // Settings are saved first, so they are stored before the connections close and the
        // process ends.
        Globals.SaveAppSettings();
        LaserData.closeBT();
        if (Globals.truPointWLAN != null) {
            // The WLAN device is shut down only if it exists and reports the Ready state; any
            // other state is left alone.
            if (Globals.truPointWLAN.mCurrenState== SensorState.Ready) {
                Globals.truPointWLAN.WLAN_Shutdown();
            }
        }
        Globals.soundPool.stop(Globals.soundID);
        hideSoftKeyboard(this);
        // The task is removed from the recent apps list, and then System.exit ends the process,
        // which also discards all Globals state.
        finishAndRemoveTask();
        System.runFinalization();
        super.onDestroy();
        System.exit(0);
    }
}
