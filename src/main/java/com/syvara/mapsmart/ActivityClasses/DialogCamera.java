/*
 * Opens the device camera so it writes a photo straight into a file chosen for the current survey,
 * then asks whether to take another. The camera is only launched on a fresh start, and each "take
 * another" finishes this activity and starts a new one, so the capture runs again. After a
 * successful capture the newest file in the DCIM camera folder is deleted if it was written within
 * the last five seconds. Cancelling the camera, cancelling the prompt or pressing back all return
 * to the screen from getSupportParentActivityIntent, which is either the class named in
 * Globals.callingClass or a screen chosen by survey method.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.TopExceptionHandler;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.File;
import java.util.Date;

public class DialogCamera extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognise the camera's result.
     */
    private static final int IMAGE_CAPTURE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera);

        Utilities.set_icon_images(findViewById(R.id.camera));

        // A saved state means the activity is being recreated, and the capture it started is still
        // pending, so no second camera launch is made.
        if (savedInstanceState == null) try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Utilities.ensureReportDirectory();
            int maxPoint = Globals.cFile.MaxPointNumber();
            // Before the threshold point number exists, photos are saved as origin images:
            // range-range surveys use 3 and all others 2, so range-range with max point 2 still
            // gets an origin image file.
            int maxPointThreshold = 2;
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
                maxPointThreshold = 3;
            }
            File photoFile;
            if (maxPoint < maxPointThreshold) {
                photoFile = Utilities.getNextOriginImageFile();
            } else {
                photoFile = Utilities.getNextPointImageFile();
            }
            // The camera writes the full image to this file; that is why the gallery copy can be
            // deleted afterwards.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

            startActivityForResult(takePictureIntent, IMAGE_CAPTURE);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // Installed on every creation, replacing the default handler for uncaught exceptions on
        // all threads.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // go back to where it was called from
        Intent intent = new Intent(this, ActivityMain.class);
        // When a calling class name is set it takes priority over the survey method and is cleared
        // whether or not it loads; if loading fails the intent stays on the main activity.
        if (Globals.callingClass != "") {
            try {
                intent = new Intent(this, Class.forName(Globals.callingClass));
                Globals.callingClass = "";
            } catch (Exception ex) {
                Globals.callingClass = "";
            }
            return intent;
        }

        // Unlike the shot-screen mapping elsewhere, volume survey methods are routed to their
        // volume screens; other methods go to the main activity.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                intent = new Intent(this, BL_shotscreen.class);
                break;
            case stRangeRange:
                intent = new Intent(this, RR_shotscreen.class);
                break;
            case stRadialAE:
                intent = new Intent(this, RAE_shotscreen.class);
                break;
            case stRadialAZ:
                intent = new Intent(this, RAZ_shotscreen.class);
                break;
            case stRadialTP:
                intent = new Intent(this, RTP_shotscreen.class);
                break;
            case stVolumeAE:
                intent = new Intent(this, RAE_volume.class);
                break;
            case stVolumeAZ:
                intent = new Intent(this, RAZ_volume.class);
                break;
            case stVolumeTP:
                intent = new Intent(this, RTP_volume.class);
                break;
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_CAPTURE) {
            try {
                if (resultCode == RESULT_OK) {
                    // Deletion comes before the prompt, so the gallery copy is gone even if the
                    // user then cancels.
                    deleteLastSavedDcimImage();
                    takeAnother();
                } else {
                    // dialog back to shot screen
                    Intent superIntent = getSupportParentActivityIntent();
                    // Clear-top brings back an existing instance of the target screen rather than
                    // stacking another copy.
                    superIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(superIntent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // cancelled by back button - return to shot screen
        Intent superIntent = getSupportParentActivityIntent();
        superIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(superIntent);
    }

    public void takeAnother() {
        try {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(DialogCamera.this);
            LayoutInflater inflater = LayoutInflater.from(DialogCamera.this);
            View confirmDialog = inflater.inflate(R.layout.dialog_confirm_yes_no, null);

            builder1.setView(confirmDialog);
            final TextView txtPrompt = (TextView) confirmDialog.findViewById(R.id.txtConfirmPrompt);
            builder1.
                    setCancelable(true).
                    setNegativeButton(R.string.BTN_CANCEL,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent superIntent = getSupportParentActivityIntent();
                                    superIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(superIntent);
                                }
                            }).setPositiveButton(R.string.BTN_OK,                                 new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // replaced by the button's click listener once the dialog is shown
                        }
                    });

            final AlertDialog alert = builder1.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Styling is done in onShow because the dialog's buttons do not exist until it
                    // is shown.
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });
            alert.show();

            // The prompt text is set after show; it still appears because txtPrompt belongs to the
            // view set on the dialog.
            txtPrompt.setText(R.string.QRY_TAKEANOTHERPICTURE);

            // Attached after show so the button calls this listener directly rather than the
            // builder's empty one.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    // Finishing and starting a fresh instance makes onCreate run with no saved
                    // state, which launches the camera again.
                    Intent intent = new Intent(DialogCamera.this, DialogCamera.class);
                    finish();
                    startActivity(intent);
                }
            });
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // delete the Camera picture saved onto the Pictures gallery - it's already
    // saved in the correct location.
    private void deleteLastSavedDcimImage() {

        try {
            // Folder under external storage where the camera app also saves its own copy of each
            // photo.
            File folder = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                File[] photoFiles = folder.listFiles();
                // Picks the newest file by modification time; an empty folder makes this index
                // fail and a missing folder gives a null array, and both land in the catch below.
                File lastModifiedFile = photoFiles[0];
                for (int i = 1; i < photoFiles.length; i++) {
                    if (photoFiles[i].lastModified() > lastModifiedFile.lastModified()) {
                        lastModifiedFile = photoFiles[i];
                    }
                }
            Date now = new Date();
            // Deletes only a file changed within the last 5000 ms, so an older photo is kept if
            // the camera saved no copy for this capture.
            if (now.getTime() - lastModifiedFile.lastModified() < 5000) {
                lastModifiedFile.delete();
            }
            } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
