/*
 * Lists saved survey files, previews the selected one as a small map, and lets the user open,
 * email or delete it. PopulateSurveyList fills the list from SurveyFile. A tap stores the row
 * index in itemPosition, and PreviewSurveyFile loads that survey into Globals.cFile and
 * Globals.records, on a worker thread for large files, then draws it through mapScale.
 * OpenSurveyFile and EmailSurveyFile act on that loaded Globals.cFile, so they return early until
 * a preview has succeeded and while bPreviewing is set. Opening hands control to a shot or
 * resection screen chosen from the survey method; DeleteFile resets the selection and rebuilds the
 * list.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.LaserDescription;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.SurveyFileListAdapter;
import com.syvara.mapsmart.Objects.SurveyFileListEntry;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.MapScale;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the current selection and the preview bitmap sizes between callbacks, while the survey
 * data itself lives in Globals.
 */
public class ActivitySavedSurveys extends AppCompatActivity {

    private ListView listView;
    private ImageView fileImage;
    private ArrayAdapter<String> adapter;
    /**
     * Index into surveyFileListEntries of the tapped row, or -1 when nothing is selected; preview,
     * open, email and delete all check it first.
     */
    private int itemPosition;

    /**
     * Empty bitmap shown after a failed preview or a deletion; it stays null until the first
     * layout change of fileImage builds it.
     */
    private Bitmap bmpBlank;
    /**
     * Start at 300 until the first layout pass of fileImage replaces them.
     */
    private int bmpHeight = 300, bmpWidth = 300;
    /**
     * Entry for the tapped row; PreviewSurveyFile reads it, possibly on the worker thread.
     */
    private SurveyFileListEntry surveyFileListEntry;
    private MapScale mapScale;
    /**
     * Rows in the same order as the list, so a list position indexes straight into it;
     * PopulateSurveyList replaces it on each call.
     */
    private ArrayList<SurveyFileListEntry> surveyFileListEntries;

    /**
     * True only while a background preview runs; it is set and cleared on the UI thread.
     */
    private Boolean bPreviewing;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_surveys);

        Utilities.set_icon_images(this.findViewById(R.id.saved_surveys));

        listView = (ListView) findViewById(R.id.MapSmartFiles);
        fileImage = (ImageView) findViewById(R.id.fileImage);
        // The preview bitmap follows the image view's size, so both sizes are recomputed on every
        // layout change.
        fileImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example: a view 400 wide and 300 tall gives bmpHeight = max(396, 296) = 396 and
                // bmpWidth = 300, so the blank bitmap is 300 wide and 396 tall.
                bmpHeight = Math.max(right - left - 4, bottom - top - 4);
                bmpWidth = bottom - top;
                bmpBlank = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                // The map scale gets bmpHeight for both sides, so the map is drawn square; with
                // the example above it becomes 396 by 396.
                mapScale.setBitmapWidth(bmpHeight);
                mapScale.setBitmapHeight(bmpHeight);
            }
        });
        // The list is filled before itemPosition is reset, so it starts live with no selection.
        PopulateSurveyList();
        itemPosition = -1;
        bPreviewing = false;

        progressBar = (ProgressBar) findViewById(R.id.pb);
        // Tints the spinner with the lti_red color resource.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.lti_red), PorterDuff.Mode.SRC_IN);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // A tap while a survey is still being read is ignored, so two reads never fill
                // the shared globals at once.
                if (bPreviewing) return;
                itemPosition = position;
                surveyFileListEntry = surveyFileListEntries.get(itemPosition);
                // Files with more than 125 points are read on a worker thread behind the spinner.
                // For example, 126 points goes to the thread, while 125 is read inline and holds
                // the UI thread until the read returns.
                if (surveyFileListEntry.Points > 125) {
                    // bPreviewing is set here and cleared in a posted UI runnable, so
                    // OpenSurveyFile and onItemClick, which run on the UI thread, see a
                    // consistent value. It blocks opening while Globals.cFile is still being
                    // replaced.
                    bPreviewing = true;

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the old preview and shows the spinner before the read starts;
                            // it is posted because this code runs off the UI thread.
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    fileImage.setVisibility(View.INVISIBLE);
                                    fileImage.invalidate();
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.invalidate();
                                }
                            });

                            // Runs on the worker thread. Any UI change it makes must go through
                            // post.
                            PreviewSurveyFile();

                            // Posted after PreviewSurveyFile returns, so it runs on the UI thread
                            // after the draw or failure runnable that call queued. Only then is
                            // the flag cleared.
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    bPreviewing = false;
                                    progressBar.setVisibility(View.INVISIBLE);
                                    progressBar.invalidate();
                                }

                            });
                        }
                    });
                    t.start();
                } else
                    PreviewSurveyFile();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume with the current bmpHeight for both sides, so a size learned
        // from an earlier layout pass carries over.
        mapScale = new MapScale(bmpHeight, bmpHeight);

        // Calls LaserData.closeBT each time this list comes to the front.
        LaserData.closeBT();
    }

    private void PopulateSurveyList() {
        // Reads the entries from storage and binds a new adapter; the previous adapter is
        // replaced, not updated.
        surveyFileListEntries = SurveyFile.getSurveyFileListEntries(this);

        SurveyFileListAdapter aa = new SurveyFileListAdapter(this, surveyFileListEntries);
        listView.setAdapter(aa);
    }

    private void PreviewSurveyFile() {
        // With no selection there is nothing to load.
        if (itemPosition == -1) {
            return;
        }

        try {
            // ReadFile fills the shared Globals.cFile and Globals.records. A false return clears
            // both, so OpenSurveyFile and EmailSurveyFile, which need a non-null Globals.cFile,
            // return early.
            if (!SurveyFile.ReadFile(surveyFileListEntry.SurveyName)) {
                Globals.cFile = null;
                Globals.records = null;
                showPreviewFailure();
                return;
            }
//  Draw map at the same time as the progress bar shows
            fileImage.post(new Runnable() {
                @Override
                public void run() {
                    // Globals.cFile is read when this runnable runs on the UI thread, not when it
                    // was posted.
                    fileImage.setImageBitmap(mapScale.DrawFastMapOnBMP(Globals.cFile.CP1, Globals.cFile.CP2));
                    fileImage.setVisibility(View.VISIBLE);
                    fileImage.invalidate();
                }
            });

        } catch (Exception e) {
            // Any exception from reading or posting is handled like a failed read.
            Globals.cFile = null;
            Globals.records = null;
            showPreviewFailure();
        }
    }

    /** The failure message and blank preview go through post, as the read may run on a worker thread. */
    private void showPreviewFailure() {
        fileImage.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDSURVEYFILE, Toast.LENGTH_LONG).show();
                fileImage.setImageBitmap(bmpBlank);
            }
        });
    }


    public void OpenSurveyFile(View view) {
        // Requires a selection, a loaded survey and no preview in progress.
        if ((itemPosition == -1) || (Globals.cFile == null) || bPreviewing) {
            return;
        }
        try {
            // The laser settings stored with the survey are copied into LaserData before any
            // screen opens.
            LaserData.LaserModel = Globals.cFile.LaserModel;
            // Shots are checked against, and altitudes converted by, LaserData.Meters.
            LaserData.Meters = Globals.cFile.Meters;
            // Looks up the description whose EnglishName matches the file's model. With duplicate
            // names the last match wins, and with no match LaserData.laserDescription keeps its
            // earlier value.
            for (int i = 0; i < Globals.laserDescriptions.size(); i++) {
                LaserDescription laserDescription = Globals.laserDescriptions.get(i);
                if (laserDescription.EnglishName.equals(Globals.cFile.LaserModel))
                    LaserData.laserDescription = laserDescription;
            }

            // A survey without a resection opens straight away; with one, the user is first asked
            // whether to shoot control points before adding records.
            if (!Globals.cFile.Resection) {
                openFile();
                return;
            }

            // Inflated with a null parent because the dialog supplies its own container.
            View promptsView = LayoutInflater.from(ActivitySavedSurveys.this).inflate(R.layout.dialog_confirm_yes_no, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySavedSurveys.this);
            builder.setView(promptsView);
            final TextView txtPrompt = (TextView) promptsView.findViewById(R.id.txtConfirmPrompt);

            // The builder's listeners do nothing; the real No and Yes handlers are attached after
            // show.
            builder.setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNeutralButton(R.string.BTN_NO, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(R.string.BTN_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            final AlertDialog alert = builder.create();
            // Styles all three buttons once they exist, which is only when the dialog is shown.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });
            alert.show();
            txtPrompt.setText(getString(R.string.QRY_SHOOTCPSTOADDNEWRECORDS));

            // getButton returns the buttons only after show. A listener set this way replaces the
            // default one that dismisses the dialog, so each handler dismisses it itself, while
            // Cancel keeps the default and just closes.
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    // No: open the survey as it stands.
                    openFile();
                }

            });

            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    // Yes: append a new record and go to a resection screen.
                    restartResection();
                }

            });
        } catch (Exception e) {
            // Any exception in the steps above shows the invalid-file message, and nothing opens.
            Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDSURVEYFILE, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void openFile() {
        Intent i;
        // Chooses the shot screen from the survey method; the volume methods go to their own
        // screens.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                i = new Intent(getApplicationContext(), BL_shotscreen.class);
                break;
            case stRadialAE:
                i = new Intent(getApplicationContext(), RAE_shotscreen.class);
                break;
            case stRadialAZ:
                i = new Intent(getApplicationContext(), RAZ_shotscreen.class);
                break;
            case stRadialTP:
                i = new Intent(getApplicationContext(), RTP_shotscreen.class);
                break;
            case stRangeRange:
                i = new Intent(getApplicationContext(), RR_shotscreen.class);
                break;
            case stVolumeAE:
                i = new Intent(getApplicationContext(), RAE_volume.class);
                break;
            case stVolumeAZ:
                i = new Intent(getApplicationContext(), RAZ_volume.class);
                break;
            case stVolumeTP:
                i = new Intent(getApplicationContext(), RTP_volume.class);
                break;
            default:
                // Any other method counts as an invalid file, and no screen starts.
                Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDSURVEYFILE, Toast.LENGTH_LONG).show();
                return;
        }

        // With CLEAR_TOP, if an instance of the target screen is already in the task, the
        // activities above it are closed and it comes to the front.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void restartResection() {
        // The survey's first record becomes read-only before the new record is appended.
        Globals.records.get(0).ReadOnly = true;

        // The new record takes the next point number and a newly allocated control point, and is
        // typed as a point.
        Globals.record = new Record();
        Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
        Globals.record.CpNum = Globals.cFile.AllocateCP();
        Globals.record.feature.Type = Feature.Mode.Point;
        // CP1 is read from CPmax after AllocateCP has run, so it sees whatever that call left in
        // CPmax.
        Globals.cFile.CP1 = Globals.cFile.CPmax;

        Globals.cFile.bReopeningResectionWithNewOriginRecAtEnd = true;

        // The new record goes at the end of Globals.records, after all earlier records.
        Globals.records.add(Globals.record);

        Intent i;
        // Only radial and volume methods have resection screens, and each picks the GPS or non-GPS
        // screen from Globals.cFile.GPS. Baseline and range-range fall to the default.
        switch (Globals.cFile.SurveyMethod) {
            case stRadialAE:
                i = new Intent(getApplicationContext(), (Globals.cFile.GPS ? RAE_gps_resection_cp1.class : RAE_resection_cp1.class));
                break;
            case stRadialAZ:
                i = new Intent(getApplicationContext(), (Globals.cFile.GPS ? RAZ_gps_resection_cp1.class : RAZ_resection_cp1.class));
                break;
            case stRadialTP:
                i = new Intent(getApplicationContext(), (Globals.cFile.GPS ? RTP_gps_resection_cp1.class : RTP_resection_cp1.class));
                break;
            case stVolumeAE:
                i = new Intent(getApplicationContext(), (Globals.cFile.GPS ? RAE_gps_resection_cp1.class : RAE_resection_cp1.class));
                break;
            case stVolumeAZ:
                i = new Intent(getApplicationContext(), (Globals.cFile.GPS ? RAZ_gps_resection_cp1.class : RAZ_resection_cp1.class));
                break;
            case stVolumeTP:
                i = new Intent(getApplicationContext(), (Globals.cFile.GPS ? RTP_gps_resection_cp1.class : RTP_resection_cp1.class));
                break;
            default:
                // Reached for baseline and range-range surveys; the record, flag and CP1 set above
                // stay in Globals.
                Toast.makeText(getApplicationContext(), R.string.ERR_INVALIDSURVEYFILE, Toast.LENGTH_LONG).show();
                return;
        }

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void EmailSurveyFile(View view) {

        final String sSurveyName;
        // Like opening, refused while a background preview is still replacing Globals.cFile.
        if ((itemPosition == -1) || (Globals.cFile == null) || bPreviewing) {
            return;
        }
        // The name comes from the list entry, while the report check below uses Globals.cFile from
        // the last successful preview.
        sSurveyName = surveyFileListEntries.get(itemPosition).SurveyName;

        // Report files are offered only when the report directory exists and lists at least one
        // file. listFiles returns null when the path is not a readable directory, which counts as
        // empty.
        File fFileSelected = new File(Globals.cFile.getReportDirectoryFullPath());
        if (!fFileSelected.exists()) {
            FinishEmailSurvey(sSurveyName, false);
        } else if (fFileSelected.listFiles() == null || fFileSelected.listFiles().length == 0) {
            FinishEmailSurvey(sSurveyName, false);
        } else {
            final String question = getString(R.string.QRY_INCLUDEREPORTFILES);

            View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(promptsView);
            final TextView txtPrompt = (TextView) promptsView.findViewById(R.id.txtConfirmPrompt);

            builder.setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNeutralButton(R.string.BTN_NO, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(R.string.BTN_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });
            alert.show();
            txtPrompt.setText(question);


            // As in OpenSurveyFile, handlers are set after show: No sends the survey alone, Yes
            // adds the report files, and Cancel just closes.
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    FinishEmailSurvey(sSurveyName, false);
                }

            });

            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    FinishEmailSurvey(sSurveyName, true);
                }
            });
        }
    }

    private void FinishEmailSurvey(String sSurveyName, Boolean bIncludingReportFiles) {
        // The survey file is resolved by name inside the data directory.
        File file = new File(Globals.MapSmartDataDirString, sSurveyName);
        // ACTION_SEND_MULTIPLE carries a list of streams and ACTION_SEND a single one, so
        // EXTRA_STREAM holds a different type in each branch below.
        Intent intent = new Intent((bIncludingReportFiles ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND));
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Globals.ReportEmail});
        // The single attachment's Uri comes from Utilities.EmailUri.
        if (!bIncludingReportFiles)
            intent.putExtra(Intent.EXTRA_STREAM, Utilities.EmailUri(file));

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.TXT_EMAILING) + " " + file.getName());
        intent.putExtra("exit_on_sent", true);

        if (bIncludingReportFiles) {
            ArrayList<Uri> uris = new ArrayList<>();

            // With report files, the survey comes first, then each name from
            // Utilities.getReportFileNames, resolved in the directory formed from
            // MapSmartDirString and cleanFileName of the survey name.
            uris.add(Uri.fromFile(file));

            String[] sReportFiles = Utilities.getReportFileNames(sSurveyName);
            for (int i = 0; i < sReportFiles.length; i++) {
                file = new File(Globals.MapSmartDirString + SurveyFile.cleanFileName(sSurveyName), sReportFiles[i]);
                uris.add(Uri.fromFile(file));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // A negative request code makes this behave like startActivity, so no result comes back to
        // this activity.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.CAP_SENDSURVEYFILE)), -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles the item first, and the superclass still receives it and decides the
        // return value.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);
    }

    public void DeleteFile(View view) {
        if (itemPosition == -1) {
            return;
        }
        // Captured as final so the confirm handler can use it after this method returns.
        final String sDoomedFileName = surveyFileListEntries.get(itemPosition).SurveyName;
        String question = getString(R.string.QRY_DELETESURVEY) + " " + sDoomedFileName + getString(R.string.QRY_QUESTIONMARK);

        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptsView);
        final TextView txtPrompt = (TextView) promptsView.findViewById(R.id.txtConfirmPrompt);

        builder.setCancelable(true)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();
        txtPrompt.setText(question);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();

                // The preview is cleared and the selection reset only after a successful delete,
                // so open and email return early until a new row is tapped.
                if (!SurveyFile.DeleteSurveyFile(sDoomedFileName))
                    Toast.makeText(getApplicationContext(), R.string.ERR_SDCARDWRITEERROR, Toast.LENGTH_LONG).show();

                else {
                    fileImage.setImageBitmap(bmpBlank);
                    itemPosition = -1;

                    // Rebuilt from storage so the deleted entry disappears and list positions line
                    // up with surveyFileListEntries again.
                    PopulateSurveyList();
                    listView.invalidate();

                    // Report directories are named by cleanFileName of the survey name; if one
                    // exists, a second dialog offers to delete it.
                    String sDoomedDirectoryName = SurveyFile.cleanFileName(sDoomedFileName);
                    if (SurveyFile.ReportDirectoryExists(sDoomedDirectoryName))
                        DeleteReportsOption(sDoomedDirectoryName);
                }
            }
        });
    }

    /**
     * Second confirmation, shown after a survey is deleted. Delete removes the report directory
     * and shows the write-error message if that fails; Cancel keeps the files.
     */
    public void DeleteReportsOption(String sDoomedDirectoryName) {
        final String sDoomedReportDirectoryName = sDoomedDirectoryName;
        String question = getString(R.string.QRY_DELETEREPORTFILESFOR) + " " + sDoomedReportDirectoryName + getString(R.string.QRY_QUESTIONMARK);

        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptsView);
        final TextView txtPrompt = (TextView) promptsView.findViewById(R.id.txtConfirmPrompt);

        builder.setCancelable(true)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();
        txtPrompt.setText(question);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();

                if (!SurveyFile.DeleteReportDirectory(sDoomedReportDirectoryName))
                    Toast.makeText(getApplicationContext(), R.string.ERR_SDCARDWRITEERROR, Toast.LENGTH_LONG).show();
            }
        });
    }
}
