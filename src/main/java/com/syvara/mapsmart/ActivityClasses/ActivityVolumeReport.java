/*
 * Builds a PDF volume report for the current survey (Globals.cFile), then can email it or open it
 * in a viewer. onCreate fills the form from saved globals and lists the survey's pictures.
 * save_report checks the form and copies the checkbox choices into Boolean fields. It then either
 * starts the writer or first asks whether to overwrite an existing file, with the answer sent back
 * through a Handler. DoReportWorkTask runs do_report_saving_work off the UI thread, drawing the
 * header block, optional picture, two plot images, page numbers and the point table from
 * PDFgetData with pdfjet. The worker shares the bGeneratingReport and bReportGenerationError flags
 * with the UI thread, and onPostExecute reports the outcome.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.MapScale;
import com.syvara.mapsmart.SupportClasses.Utilities;
import com.pdfjet.Align;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Letter;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Table;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityVolumeReport extends AppCompatActivity {

    private ListView list_picture_files;
    /**
     * Created during field initialisation, which happens while the activity is constructed on the
     * UI thread, so its messages are handled on that thread's looper.
     */
    private IncomingFileOverwriteHandler mIncomingFileOverwriteHandler = new IncomingFileOverwriteHandler(this);
    private VEditText txtReportFileName, txtReportTitle;
    private VEditText txtLocation, txtCompany;
    private CheckBox chkPointTable, chkLocation, chkCompany, chkPicture, chkReportTitle;
    /**
     * Snapshot of the form choices taken in save_report; the worker thread reads these instead of
     * the live checkboxes.
     */
    private Boolean bPointTable, bLocation, bCompany, bPicture, bReportTitle;
    private Boolean bEmailAfterCreated;
    private DialogInterface.OnClickListener dialogClickListener;
    /**
     * Set while a report is being written; save_report ignores further taps until onPostExecute
     * clears it.
     */
    private Boolean bGeneratingReport = false;
    /**
     * Set by do_report_saving_work on any exception and cleared again after onPostExecute shows
     * the failure toast.
     */
    private Boolean bReportGenerationError = false;
    private ArrayAdapter<String> adapter;
    private String[] picture_files;
    private TableRow trPicture;
    private TextView txtPictureName;
    private LinearLayout saved_pictures_layout;
    private ProgressBar progressBar;
    private int itemPosition;
    /**
     * Sent as Message.arg1 by ordinal and turned back into a value with values()[arg1] in
     * HandleFileOverwriteMessage.
     */
    private enum HandlerMessage {Overwrite, Cancel};
    private String strReportName;
    private File reportFile;
    /**
     * Layout values in PDF points for a Letter portrait page (612 x 792); y grows downward as the
     * code adds to it.
     */
    private static float PDF_HEADERBLOCK_ROW_SPACING = 40;
    private static float PDF_TITLEBLOCK_HEIGHT = 36;
    private static float PDF_MARGIN_BOTTOM = 54;
    private static float PDF_MARGIN_TOP = 54;
    private static float PDF_MARGIN_LEFT = 54;
    /**
     * 792 minus the 54-point bottom margin gives 738, the baseline area above which page numbers
     * are placed.
     */
    private static float PDF_PAGE_HEIGHT = 738;
    private static float PDF_PAGE_RIGHT_EDGE = 558;
    /**
     * 558 - 54 = 504 points of usable width.
     */
    private static float PDF_PAGE_WIDTH = PDF_PAGE_RIGHT_EDGE - PDF_MARGIN_LEFT;
    /**
     * 54 + 504 / 2 = 306, the x used to centre the table and page numbers and to split the page
     * into two image columns.
     */
    private static float PDF_PAGE_CENTER = PDF_MARGIN_LEFT + PDF_PAGE_WIDTH / 2;
    private static char PDF_COMMAND_STROKE = 'S';
    private static char PDF_COMMAND_FILL = 'f';
    private static char PDF_COMMAND_CLOSE = 's';
    private PDF pdf;
    private BufferedWriter bw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_report);
        Utilities.set_icon_images( findViewById(R.id.layout_volume_report) );

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        bEmailAfterCreated = false;

        list_picture_files = (ListView) findViewById(R.id.list_picture_files);
        txtReportFileName = (VEditText) findViewById(R.id.txtReportFileName);
        // Default report name is the cleaned survey name plus a fixed suffix; save_report adds
        // ".pdf" if it is missing.
        txtReportFileName.setText(SurveyFile.cleanFileName(Globals.cFile.Name) + getString(R.string.TXT_UNDERSCOREVOLUME));
        txtReportTitle = (VEditText) findViewById(R.id.txtReportTitle);
        chkReportTitle = (CheckBox) findViewById(R.id.chkReportTitle);
        txtLocation = (VEditText) findViewById(R.id.txtLocation);
        chkLocation = (CheckBox) findViewById(R.id.chkLocation);
        txtCompany = (VEditText) findViewById(R.id.txtCompany);
        chkCompany = (CheckBox) findViewById(R.id.chkCompany);
        trPicture = (TableRow) findViewById(R.id.trPicture);
        txtPictureName = (TextView) findViewById(R.id.txtPictureName);
        chkPicture = (CheckBox) findViewById(R.id.chkPicture);
        chkPointTable = (CheckBox) findViewById(R.id.chkPointTable);
        saved_pictures_layout = (LinearLayout) findViewById(R.id.saved_pictures_layout);

        progressBar = (ProgressBar) findViewById(R.id.pb);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.lti_red), PorterDuff.Mode.SRC_IN);

        // Values saved by the last report that included them are restored, and their checkboxes
        // are ticked so they appear again by default.
        if (Globals.VolumeReportCompanyName.length() > 0) {txtCompany.setText(Globals.VolumeReportCompanyName); chkCompany.setChecked(true); }
        if (Globals.VolumeReportLocation.length() > 0) {txtLocation.setText(Globals.VolumeReportLocation); chkLocation.setChecked(true); }

        onTapOutsideBehaviour( findViewById(R.id.layout_volume_report) );

        picture_files = Utilities.getPictureNames(Globals.cFile.Name);

        itemPosition = -1;
        // With no pictures, the picture row and list are hidden, and txtPictureName stays empty,
        // so save_report leaves bPicture false.
        if (picture_files.length > 0) {
            adapter = new ArrayAdapter<String>(this, R.layout.file_list_item, android.R.id.text1, picture_files);
            // Assign adapter to ListView
            list_picture_files.setAdapter(adapter);
            list_picture_files.invalidate();
            trPicture.setVisibility(View.VISIBLE);
            saved_pictures_layout.setVisibility(View.VISIBLE);
            // A single picture is preselected so it can be included without tapping the list.
            if (picture_files.length == 1) { txtPictureName.setText(picture_files[0]); }
        } else {
            trPicture.setVisibility(View.GONE);
            saved_pictures_layout.setVisibility(View.GONE);
        }
        saved_pictures_layout.invalidate();

        // Tapping a picture only selects it by name; the name is what save_report and the writer
        // use.
        list_picture_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                txtPictureName.setText(picture_files[position]);
                txtPictureName.invalidate();
            }
        });

        // A long press selects the picture and also previews it in a dialog.
        list_picture_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                txtPictureName.setText(picture_files[position]);
                txtPictureName.invalidate();
                show_picture_dialog(picture_files[position]);  return false;
            }
        });

    }

    /**
     * Hides the soft keyboard on any touch of the given view; returning false leaves the touch
     * unconsumed so normal handling continues.
     */
    protected void onTapOutsideBehaviour(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                hideSoftKeyboard( ActivityVolumeReport.this );
                return false;
            }
        });
    }

    protected static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = ( InputMethodManager ) activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
        View focus = activity.getCurrentFocus();
        // Does nothing when no view has focus, since there is no window token to hide the keyboard
        // from.
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
        }
    }

    /**
     * Shows a read-only preview of one picture, loaded from the survey's folder under
     * Globals.MapSmartDirString.
     */
    public void show_picture_dialog(String strPictureName) {

        View myView = LayoutInflater.from(this).inflate(R.layout.dialog_picture_view, null);
        final AlertDialog.Builder alertD = new AlertDialog.Builder(this);
        alertD.setView(myView);
        final TextView lblPictureFileName = (TextView) myView.findViewById( R.id.lblPictureFileName );
        final ImageView ivPicture = (ImageView) myView.findViewById( R.id.ivPicture );

        // The builder's listener is empty because the real click handler is set on the button
        // after show().
        alertD.setCancelable(false).setPositiveButton(R.string.BTN_DONE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog alert = alertD.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow (DialogInterface dialog) {
                // The button text set on the builder is replaced with BTN_OK here, and the red
                // colour and 20dip size are applied once the buttons exist.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setText( R.string.BTN_OK );
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor( Globals.LTIred );
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });

        alert.show();
        lblPictureFileName.setText(strPictureName);
        String fn = SurveyFile.cleanFileName(Globals.cFile.Name);
        ivPicture.setImageBitmap(BitmapFactory.decodeFile(Globals.MapSmartDirString + fn + File.separator + strPictureName));

        // AlertDialog buttons exist only after show(), so the dismiss handler is attached here
        // rather than before.
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

    }

    /**
     * Handler for both save buttons; v tells which was pressed, so the same path serves save-only
     * and save-and-email.
     */
    public void save_report(View v) {
        // Invalid input or a report already in progress makes the tap a silent no-op; the
        // VEditText isValid calls decide validity.
        if (!txtReportFileName.isValid() || bGeneratingReport) { return; }

        bReportTitle = chkReportTitle.isChecked();
        // Title, company and location are checked only when their box is ticked, so an unticked
        // empty field does not block saving.
        if (bReportTitle && ! txtReportTitle.isValid()) { return; }
        bCompany = chkCompany.isChecked();
        if (bCompany && ! txtCompany.isValid()) { return; }
        bLocation = chkLocation.isChecked();
        if (bLocation && ! txtLocation.isValid()) { return; }
        // A picture is included only if its box is ticked and a name has been selected; with no
        // selection this stays false even when ticked.
        bPicture = chkPicture.isChecked() && txtPictureName.getText().toString().length() > 0;
        bPointTable = chkPointTable.isChecked();
        hideSoftKeyboard(ActivityVolumeReport.this);

        // Read later on the worker thread to choose between emailing and opening a viewer.
        bEmailAfterCreated = v.getId() == R.id.btnSaveAndEmail;

        // The check is case-sensitive, e.g. "pile" becomes "pile.pdf", "pile.pdf" is unchanged,
        // and "pile.PDF" becomes "pile.PDF.pdf".
        strReportName = addFileExtension(txtReportFileName.getText().toString(), ".pdf");

        reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + strReportName);
        // An existing file is not replaced until the user confirms; the writer starts only from
        // the Overwrite message.
        if (reportFile.exists()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View myView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
            builder.setView(myView);
            final TextView txtPrompt = (TextView) myView.findViewById(R.id.txtConfirmPrompt);

            // Cancel posts a Cancel message, which HandleFileOverwriteMessage ignores, so nothing
            // is written.
            builder.setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Message msg = Message.obtain();
                            msg.arg1 = HandlerMessage.Cancel.ordinal();
                            mIncomingFileOverwriteHandler.sendMessage(msg);
                        }
                    })
                    .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
            });

            // The prompt shows the full file name, including the .pdf extension added above.
            txtPrompt.setText(getString(R.string.QRY_OVERWRITEFILE) + "\r\n" + strReportName + getString(R.string.QRY_QUESTIONMARK));
            alert.show();
            // Replacing the positive button's listener after show() means this handler runs
            // instead of the builder's empty one: it dismisses the dialog and posts Overwrite,
            // which starts the writer.
            Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    Message msg = Message.obtain();
                    msg.arg1 = HandlerMessage.Overwrite.ordinal();
                    mIncomingFileOverwriteHandler.sendMessage(msg);
                }
            });
            return;
        } else {
            StartReportWriter();
        }
    }

    /**
     * Appends strExtension unless the name already ends with it exactly.
     */
    private String addFileExtension(String strFileName, String strExtension) {
        if (!strFileName.endsWith(strExtension)) {
            return strFileName + strExtension;
        } else {
            return strFileName;
        }
    }

    /**
     * Writes the report on a background thread, then optionally emails or opens it; onPostExecute
     * runs on the UI thread to report the result.
     */
    private class DoReportWorkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Set here on the worker; until then a second tap can still pass the bGeneratingReport
            // check in save_report.
            bGeneratingReport = true;
            do_report_saving_work();
            // Runs even if writing failed, because errors only set bReportGenerationError and do
            // not stop this method.
            if (bEmailAfterCreated) { EmailCompletedFile(); }
            // Check that some activity can handle a view intent.
            PackageManager packageManager = getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            // A bare ACTION_VIEW intent is used only to see whether any viewer activity exists at
            // all.
            List list = packageManager.queryIntentActivities(testIntent, 0);

            // The report is opened in a viewer only when it is not being emailed and
            // Globals.ReportEmail equals one fixed address (case-insensitive); the activity then
            // finishes.
            if (list.size() > 0 && !bEmailAfterCreated && Globals.ReportEmail.equalsIgnoreCase("viewer@mail.example")) {
                try {
                    testIntent.setDataAndType(Uri.fromFile(reportFile), "application/pdf");
                    testIntent.setAction(Intent.ACTION_VIEW);
                    startActivity(testIntent);
                    // Closes this form once the viewer has been launched.
                    finish();
                } catch(ActivityNotFoundException e) {
                    // This runs on the task's worker thread, so the message is shown on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = getApplicationContext();
                            CharSequence text = getString(R.string.ERR_PDFVIEWERFAILURE);
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    });
                }
            }
            // The result string is not used by onPostExecute.
            return "";
        }

        /**
         * Runs on the UI thread after doInBackground: clears the busy flag, hides the spinner and
         * reports success or failure.
         */
        protected void onPostExecute(String result) {
            bGeneratingReport = false;
            progressBar.setVisibility( View.INVISIBLE );
            progressBar.invalidate();
            // The error flag is reset after it is shown, so the next report starts clean.
            if (bReportGenerationError) {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.ERR_REPORTWRITINGFAILURE);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                bReportGenerationError = false;
            } else {
                Context context = getApplicationContext();
                CharSequence text = strReportName + " " + getString(R.string.TXT_CREATED);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
    }

    /**
     * Shows the spinner before the task starts; onPostExecute hides it again.
     */
    private void StartReportWriter() {
        progressBar.setVisibility( View.VISIBLE );
        progressBar.invalidate();
        DoReportWorkTask runner = new DoReportWorkTask();
        runner.execute();
    }


    /**
     * Static nested class with a weak reference, so queued messages do not keep a finished
     * activity in memory.
     */
    private static class IncomingFileOverwriteHandler extends Handler {
        // obtain WeakReference to Activity, so that Activity can be garbage collected as required.
        private final WeakReference<ActivityVolumeReport> mActivityWeakReference;
        IncomingFileOverwriteHandler(ActivityVolumeReport fileReportActivity) {
            mActivityWeakReference = new WeakReference<>(fileReportActivity);
        }

        /**
         * Forwards each message to the activity that created this handler.
         */
        @Override
        public void handleMessage(Message msg) {
            // pass the message on to the activity.
            mActivityWeakReference.get().HandleFileOverwriteMessage(msg);
        } //end handleMessage
    }

    /**
     * Runs on the UI thread via the handler; only Overwrite leads to any action.
     */
    private void HandleFileOverwriteMessage(Message msg) {
        // arg1 holds the ordinal set by save_report, e.g. 0 becomes Overwrite and 1 becomes
        // Cancel.
        HandlerMessage status = HandlerMessage.values()[msg.arg1];
        switch (status) {
            case Overwrite:
                StartReportWriter();
                break;
            case Cancel:
                break;
            default:
                break;
        }
    }

    /**
     * Lays out page one from the top down: optional title and date, the label and value block, an
     * optional picture to the right of that block, then two plots side by side. The point table
     * follows on its own pages when requested. y tracks the current baseline, and any exception
     * aborts the whole report.
     */
    public void do_report_saving_work() {
        float y = PDF_MARGIN_TOP;
        // imageY is the top of the optional picture; 0 means no header item has set it yet.
        float imageY = 0;

        try {
            Utilities.ensureReportDirectory();
            // Opening the stream here creates or truncates the report file that the overwrite
            // prompt asked about.
            pdf = new PDF(new FileOutputStream(reportFile));
            Font font = new Font(pdf, CoreFont.HELVETICA_BOLD);
            font.setSize(16f);
            Font font14 = new Font(pdf, CoreFont.HELVETICA_BOLD);
            font14.setSize(14f);
            Font font12 = new Font(pdf, CoreFont.HELVETICA);
            font12.setSize(12f);

            Page page = new Page(pdf, Letter.PORTRAIT);

            // Title goes on the left and the survey's creation date is right-aligned on the same
            // baseline, both above a rule across the full margin width.
            if (bReportTitle) {
                TextLine title = new TextLine(font, txtReportTitle.getText().toString());
                y += 5.0f + title.getHeight();    title.setPosition(PDF_MARGIN_LEFT, y);     title.drawOn(page);

                TextLine date = new TextLine(font, new SimpleDateFormat().format(Globals.cFile.dateCreated));
                // Right edge of the date sits at 558 by subtracting its width from the right edge.
                date.setPosition(PDF_PAGE_RIGHT_EDGE - date.getWidth(), y);  date.drawOn(page);
                y += 5f; new Line(PDF_MARGIN_LEFT, y, PDF_PAGE_RIGHT_EDGE, y).drawOn(page);

                // With a title, the picture starts 20 points under the rule and the header block
                // starts at the same place.
                imageY = y + 20;
                y = imageY;
            }

            // Only the widest label width is used later, to set where the value column starts;
            // company and location count only when included.
            float fHeaderBlockLabelWidth = 0f;
            float fHeaderBlockDataWidth = 0f;
            TextLine CompanyLabel = new TextLine(font14, getString(R.string.CAP_COMPANY));
            TextLine CompanyData = new TextLine(font14, txtCompany.getText().toString());
            if (bCompany) {
                // Included values are copied to globals and saved below, so onCreate can offer
                // them next time.
                Globals.VolumeReportCompanyName = txtCompany.getText().toString();
                fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, CompanyLabel.getWidth());
                fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, CompanyData.getWidth());

                // Without a title, the first included of company or location sets imageY.
                if (imageY == 0) {
                    imageY = y + CompanyLabel.getHeight() + 5;
                }
            }

            TextLine LocationLabel = new TextLine(font14, getString(R.string.CAP_LOCATION));
            TextLine LocationData = new TextLine(font14, txtLocation.getText().toString());
            if (bLocation) {
                Globals.VolumeReportLocation = txtLocation.getText().toString();
                fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, LocationLabel.getWidth());
                fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, LocationData.getWidth());

                if (imageY == 0) {
                    imageY = y - LocationLabel.getHeight() + 5;
                }
            }

            // Settings are saved only when company or location text may have changed.
            if (bCompany || bLocation) {
                Globals.SaveAppSettings();
            }

            TextLine FileNameLabel = new TextLine(font14, getString(R.string.CAP_FILENAME));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, FileNameLabel.getWidth());
            TextLine FileNameData = new TextLine(font14, Globals.cFile.Name);
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, FileNameData.getWidth());

            TextLine VolumeLabel = new TextLine(font12, getString(R.string.CAP_VOLUME));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, VolumeLabel.getWidth());
            TextLine VolumeData = new TextLine(font12, Utilities.FormatNum(Globals.cFile.Volume) + Globals.cFile.strVolumeUnits);
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, VolumeData.getWidth());

            TextLine WeightLabel = new TextLine(font12, getString(R.string.CAP_WEIGHT));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, WeightLabel.getWidth());
            TextLine WeightData = new TextLine(font12, Utilities.FormatNum(Globals.cFile.Weight) + Globals.cFile.strWeightUnits);
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, WeightData.getWidth());

            TextLine MaterialTypeLabel = new TextLine(font12, getString(R.string.CAP_MATERIALTYPE));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, MaterialTypeLabel.getWidth());
            TextLine MaterialTypeData = new TextLine(font12, Globals.cFile.strMaterialName);
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, MaterialTypeData.getWidth());

            TextLine SurveyMethodLabel = new TextLine(font12, getString(R.string.CAP_SURVEYMETHOD));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, SurveyMethodLabel.getWidth());
            TextLine SurveyMethodData = new TextLine(font12, Globals.cFile.SurveyMethodString(ActivityVolumeReport.this));
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, SurveyMethodData.getWidth());

            TextLine UnitsLabel = new TextLine(font12, getString(R.string.CAP_UNITS));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, UnitsLabel.getWidth());
            TextLine UnitsData = new TextLine(font12, Globals.cFile.Meters ? getString(R.string.OPT_METERS) : getString(R.string.OPT_FEET));
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, UnitsData.getWidth());

            TextLine NoteLabel = new TextLine(font12, getString(R.string.CAP_NOTE));
            fHeaderBlockLabelWidth = Math.max(fHeaderBlockLabelWidth, NoteLabel.getWidth());
            TextLine NoteData = new TextLine(font12, Globals.cFile.Note);
            fHeaderBlockDataWidth = Math.max(fHeaderBlockDataWidth, NoteData.getWidth());

            // Value column starts 5 points right of the widest label, e.g. a 90-point label gives
            // x2 = 54 + 90 + 5 = 149.
            float x2 = PDF_MARGIN_LEFT + fHeaderBlockLabelWidth + 5;

            // Each row moves y down by its label height plus 6 points before drawing the label and
            // its value on that baseline.
            if (bCompany) {
                y += CompanyLabel.getHeight() + 6;   CompanyLabel.setPosition(PDF_MARGIN_LEFT, y);    CompanyLabel.drawOn(page);
                CompanyData.setPosition(x2, y);    CompanyData.drawOn(page);
            }

            if (bLocation) {
                y += LocationLabel.getHeight() + 6;   LocationLabel.setPosition(PDF_MARGIN_LEFT, y);    LocationLabel.drawOn(page);
                LocationData.setPosition(x2, y);    LocationData.drawOn(page);
            }

            y += FileNameLabel.getHeight() + 6;   FileNameLabel.setPosition(PDF_MARGIN_LEFT, y);    FileNameLabel.drawOn(page);
            FileNameData.setPosition(x2, y);    FileNameData.drawOn(page);

            // The volume row uses 8 points instead of 6, giving a slightly larger gap after the
            // file name.
            y += VolumeLabel.getHeight() + 8;   VolumeLabel.setPosition(PDF_MARGIN_LEFT, y);    VolumeLabel.drawOn(page);
            VolumeData.setPosition(x2, y);    VolumeData.drawOn(page);

            y += WeightLabel.getHeight() + 6;   WeightLabel.setPosition(PDF_MARGIN_LEFT, y);    WeightLabel.drawOn(page);
            WeightData.setPosition(x2, y);    WeightData.drawOn(page);

            y += MaterialTypeLabel.getHeight() + 6;   MaterialTypeLabel.setPosition(PDF_MARGIN_LEFT, y);    MaterialTypeLabel.drawOn(page);
            MaterialTypeData.setPosition(x2, y);    MaterialTypeData.drawOn(page);

            y += SurveyMethodLabel.getHeight() + 6;   SurveyMethodLabel.setPosition(PDF_MARGIN_LEFT, y);    SurveyMethodLabel.drawOn(page);
            SurveyMethodData.setPosition(x2, y);    SurveyMethodData.drawOn(page);

            y += UnitsLabel.getHeight() + 6;   UnitsLabel.setPosition(PDF_MARGIN_LEFT, y);    UnitsLabel.drawOn(page);
            UnitsData.setPosition(x2, y);    UnitsData.drawOn(page);

            y += NoteLabel.getHeight() + 6;  NoteLabel.setPosition(PDF_MARGIN_LEFT, y);       NoteLabel.drawOn(page);
            NoteData.setPosition(x2, y);  NoteData.drawOn(page);

            // add picture to report if picture selected.
            Image img = null;
            // The picture is read from the report directory by the selected name; a missing file
            // leaves it out without an error.
            if ((bPicture) && (new File(Globals.cFile.getReportDirectoryFullPath() + txtPictureName.getText().toString())).exists()){
                String strFileName = Globals.cFile.getReportDirectoryFullPath() + txtPictureName.getText().toString();
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(strFileName));
                // Only .jpg and .png names (any case) produce an image; other types leave img null
                // and nothing is drawn.
                if (strFileName.toLowerCase().endsWith(".jpg")) {
                    img = new Image(pdf, is, ImageType.JPG);
                }
                if (strFileName.toLowerCase().endsWith(".png")) {
                    img = new Image(pdf, is, ImageType.PNG);
                }
                // Picture uses the right column: it starts at 306 + 10 = 316 and is scaled to 306
                // - 54 - 10 = 242 points wide, so it ends at the 558 right edge.
                float fLeft = PDF_PAGE_CENTER + 10;
                if (img != null) {
                    img.setPosition(fLeft, imageY);
                    img.scaleBy((PDF_PAGE_CENTER - PDF_MARGIN_LEFT - 10) / img.getWidth());
                    // If the picture would reach below the last header baseline it is shrunk to
                    // fit, e.g. imageY 100, y 260 and height 200 give a scale of 160 / 200 = 0.8.
                    if (img.getHeight() + imageY > y) {
                        img.scaleBy((y - imageY) / img.getHeight());
                    }
                    img.drawOn(page);
                    is.close();
                }
            }

            // The plots start 20 points below the last header row, not below the picture, which
            // was already limited to end at y.
            y += 20f;
            MapScale ms = new MapScale(1000, 1000);

            // Each call renders into ms.bmp, which is encoded to PNG bytes and added to the PDF
            // before the next call, so the two plots must be taken in this order.
            ms.DrawVolumeReportPlot(true, false);
            //add to pdf
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the 0 quality value is ignored by Bitmap.compress.
            ms.bmp.compress(Bitmap.CompressFormat.PNG, 0, os);
            ByteArrayInputStream iis = new ByteArrayInputStream(os.toByteArray());
            BufferedInputStream pngStream = new BufferedInputStream(iis);
            Image img3 = new Image(pdf, pngStream, ImageType.PNG);
            // Left plot fills the left column from 54 to 296 (242 points wide); the right plot
            // below starts at 316 with the same width.
            img3.setPosition(PDF_MARGIN_LEFT, y);
            img3.scaleBy((PDF_PAGE_CENTER - PDF_MARGIN_LEFT - 10) / img3.getWidth());
            img3.drawOn(page);

            ms.DrawVolumeReportPlot(false, true);
            //add to pdf
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            ms.bmp.compress(Bitmap.CompressFormat.PNG, 0, os2);
            ByteArrayInputStream iis2 = new ByteArrayInputStream(os2.toByteArray());
            BufferedInputStream pngStream2 = new BufferedInputStream(iis2);
            Image img4 = new Image(pdf, pngStream2, ImageType.PNG);
            img4.setPosition(PDF_PAGE_CENTER + 10, y);
            img4.scaleBy((PDF_PAGE_CENTER - PDF_MARGIN_LEFT -  10) / img4.getWidth());
            img4.drawOn(page);

            // Page one is numbered here; table pages continue from 2.
            int PageCount = 1;
            PDFpageNumber(page, PageCount);

            if (bPointTable) {
                Table table = new Table();
                // The 1 marks the first list, the column headings, as the table's header row.
                table.setData(PDFgetData(), 1);
                table.setCellBordersWidth(2f);
                table.setCellBordersColor(0xffffff);
                table.autoAdjustColumnWidths();
                table.rightAlignNumbers();
                // Table is centred on the page and starts at the top margin on every new page.
                table.setPosition(PDF_PAGE_CENTER -  table.getWidth() / 2, PDF_MARGIN_TOP);
                table.setBottomMargin(PDF_MARGIN_BOTTOM);
                // Each pass adds a page and draws as many rows as fit above the bottom margin,
                // until all rows are drawn.
                while (table.hasMoreData()) {
                    page = new Page(pdf, Letter.PORTRAIT);
                    table.drawOn(page);
                    PageCount ++;
                    PDFpageNumber(page, PageCount);
                }
            }

            // Finishes the document and releases the file; skipped if an earlier step threw.
            pdf.flush();
            pdf.close();

        } catch (Exception e) {
            // Any failure in the whole layout is logged and only reported to the user via the flag
            // read in onPostExecute.
            Utilities.logError(e, "Stockpile PDF");
            bReportGenerationError = true;
        }
    }

    /**
     * Returns the table rows: one header row, then one row per Globals.records entry in the same
     * order. If an exception occurs partway, the rows built so far are returned.
     */
    private List<List<Cell>> PDFgetData() {
        List<List<Cell>> Data = new ArrayList<List<Cell>>();

        try {
            int i;

            Font headerFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
            // GPS surveys add latitude, longitude and altitude columns, so both fonts drop from 10
            // to 8 points to fit more columns.
            headerFont.setSize(Globals.cFile.GPS ? 8f : 10f);
            Font font = new Font(pdf, CoreFont.HELVETICA);
            font.setSize(Globals.cFile.GPS ? 8f : 10f);

            Data.add( new ArrayList<Cell>() );
            Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_POINT)));
            Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_X)));
            Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_Y)));
            Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_Z)));
            if (Globals.cFile.GPS) {
                Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_LATITUDE)));
                Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_LONGITUDE)));
                Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_ALTITUDE)));
            }
            Data.get(0).add(new Cell(headerFont, getString(R.string.TXT_NOTE)));
            // Every heading except the last (Note) is right-aligned; the first column has 3 points
            // of right padding and the others 10.
            for (i = 0; i < Data.get(0).size() - 1;i++) {
                Cell c = Data.get(0).get(i);
                c.setTextAlignment( Align.RIGHT );
                c.setRightPadding(i == 0 ? 3f : 10f);
            }

            // Record i goes into row i + 1 because row 0 holds the headings.
            for (i=0; i < Globals.records.size();i++) {
                Record r = Globals.records.get(i);

                Data.add(new ArrayList<Cell>());
                // The point number gets a trailing space and is right-aligned, matching its
                // heading.
                Cell c = new Cell(font, r.PointNumberString() + " ");
                c.setTextAlignment( Align.RIGHT );
                Data.get(i + 1).add(c);
                Data.get(i + 1).add(new Cell(font, Utilities.FormatNum(r.X)));
                Data.get(i + 1).add(new Cell(font, Utilities.FormatNum(r.Y)));
                Data.get(i + 1).add(new Cell(font, Utilities.FormatNum(r.Z)));
                if (Globals.cFile.GPS) {
                    Data.get(i + 1).add(new Cell(font, Utilities.toDMSstring(r.Latitude)));
                    Data.get(i + 1).add(new Cell(font, Utilities.toDMSstring(r.Longitude)));
                    Data.get(i + 1).add(new Cell(font, Utilities.FormatNum(r.getAltitude())));
                }
                Data.get(i + 1).add(new Cell(font, r.Note));
                // Same padding as the headings, skipping the last Note cell, so values line up
                // under their headings.
                for (int j = 0; j < Data.get(i + 1).size() - 1;j++) {
                    Cell t = Data.get(i + 1).get(j);
                    t.setRightPadding(j == 0 ? 3f : 10f);
                }
            }

        } catch (Exception e) {
            Utilities.logError(e, "ActivityVolumeReport:PDFgetData");
        }
        return Data;
    }

    /**
     * Centres "page N" at the bottom: x = 306 minus half its width, baseline 2 points plus its
     * height below 738. A failure is only logged, so the page still exists without a number.
     */
    private void PDFpageNumber(Page page, int PageNumber) {
        try {
            Font font = new Font(pdf, CoreFont.HELVETICA);
            font.setSize(8f);
            TextLine t = new TextLine(font, getString(R.string.TXT_PAGE) + " " + Integer.toString(PageNumber));
            t.setPosition(PDF_PAGE_CENTER - t.getWidth() / 2, PDF_PAGE_HEIGHT + t.getHeight() + 2.0f);
            t.drawOn(page);
        } catch (Exception e) {
            Utilities.logError(e, "PDFpageNumber");
        }

    }

    /**
     * Opens a chooser to send the report to Globals.ReportEmail as an attachment, with the file
     * name in the subject.
     */
    private void EmailCompletedFile() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");

        String to[] = {Globals.ReportEmail};
        i.putExtra(Intent.EXTRA_EMAIL, to);
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(reportFile));
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.TXT_EMAILING) + " " + reportFile.getName());
        i.putExtra("exit_on_sent", true);

        // The request code passed is RESULT_OK, which is -1; a negative request code means no
        // result is returned to this activity.
        startActivityForResult(Intent.createChooser(i, getString(R.string.CAP_SENDSURVEYFILE)), Activity.RESULT_OK);
    }

}
