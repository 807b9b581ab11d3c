/*
 * Lets the user export the current survey, meaning the shared global file, its records and its
 * named point groups, as report files in one of several formats, and then list, preview, email or
 * delete the reports already saved for it. A save first checks the name and adds the chosen
 * suffix. If the target already exists, a confirmation dialog posts its answer to a handler, and
 * only an overwrite answer goes on. Writing then runs on an AsyncTask. The worker thread reads the
 * format spinner and calls one writer. The writer streams text, DXF, PNG or PDF into the file held
 * in reportFile and shares the fields bw or pdf with its helper methods. A failing writer sets
 * bReportGenerationError, and the completion step on the UI thread turns that flag into a toast
 * before it refreshes the saved-report list.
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
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Attribute;
import com.syvara.mapsmart.Objects.PointGroup;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.ReportTypeListAdapter;
import com.syvara.mapsmart.Objects.ReportTypeListEntry;
import com.syvara.mapsmart.Objects.Result;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.MapScale;
import com.syvara.mapsmart.SupportClasses.TopExceptionHandler;
import com.syvara.mapsmart.SupportClasses.Utilities;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Letter;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Table;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivitySaveAs extends AppCompatActivity {

    /**
     * Holds the saved report names shown in the list. It is replaced only when the report
     * directory holds at least one file.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Format choices in spinner order. onItemSelected indexes this list by spinner position, so
     * the spinner adapter must be built from this same list.
     */
    ArrayList<ReportTypeListEntry> reportTypeListEntries;
    private ListView listViewReportFiles;
    private LinearLayout savedReportsLayout;
    private Spinner reportFormatSpinner;
    private Spinner textSizeSpinner;
    private Spinner fontSizeSpinner;
    private VEditText txtReportFileName;
    /**
     * Option rows under the format spinner. Each selection hides all four and then shows exactly
     * one; tr_placeholder stands in for formats that have no options.
     */
    private TableRow tr_placeholder, tr_DXF_textsize, tr_GPX_controlpoints, tr_PDF_fontsize;
    private CheckBox chk_gpx_controlpoints;
    /**
     * Selection captured when a save button is pressed. It supplies the file suffix and decides
     * between the data directory and the report directory.
     */
    private ReportTypeListEntry mReportTypeListEntry;
    /**
     * Name of the report being written, emailed or deleted. Save, email, delete and the
     * all-formats run all overwrite it, together with reportFile.
     */
    private String strReportName;
    /**
     * Target of the current operation. Every writer method writes to this file, so it must be set
     * before the worker starts.
     */
    private File reportFile;
    /**
     * Index of the saved report tapped last, or -1 when none is selected. updateReportList resets
     * it to -1, so an index never survives a refresh.
     */
    private int itemPosition;
    /**
     * Created while the activity is constructed on the UI thread, so its messages are handled on
     * that thread.
     */
    private IncomingFileOverwriteHandler mIncomingFileOverwriteHandler = new IncomingFileOverwriteHandler(this);
    /**
     * True while the worker runs. Save, email and delete do nothing while it is set.
     */
    private Boolean bGeneratingReport = false;
    /**
     * Set by any writer that fails. onPostExecute clears it after showing the failure toast.
     */
    private Boolean bReportGenerationError = false;
    /**
     * True only during the all-formats export. The writers and onPostExecute then skip their
     * per-file created toast.
     */
    private Boolean bAllFormats = false;
    private DecimalFormat decimalFormat = new DecimalFormat("###.#######");
    /**
     * sHeight is the name of the height attribute, matched against attribute names in the text,
     * DXF and RAW writers. DXFtextsize holds group code 40 and its value, prebuilt so that every
     * TEXT entity can append it as it is.
     */
    private String sHeight, DXFtextsize;
    /**
     * True when the Save and Email button started the save. Each writer case then opens the email
     * chooser for its file.
     */
    private Boolean bEmailAfterCreated;
    private ProgressBar progressBar;
    /**
     * Writer for the current text or DXF file. The DXF helper methods append to it, so they work
     * only between its creation and its close in writeCADFile.
     */
    private BufferedWriter bw;
    /**
     * Document built by writePDFfile. The header, file-block, page-number and table helpers create
     * their fonts and images against it.
     */
    private PDF pdf;
    /**
     * Page geometry in PDF points, with y growing down the page as the drawing code shows. A
     * Letter page is 612 by 792 points, so a right edge of 558 and a bottom of 738 leave 54-point
     * margins all round. Only the margins and block heights are given here; the other values are
     * derived in the static block below.
     */
    private static float PDF_PAGE_WIDTH, PDF_PAGE_CENTER,
        PDF_FILEBLOCK_TOP, PDF_FILEBLOCK_BOTTOM,
        PDF_FILEBLOCK_TITLE_BASELINE, PDF_FILEBLOCK_HORIZ_SPLIT, PDF_FILEBLOCK_VALUE_BASELINE,
        PDF_FILEBLOCK_COL12_SPLIT, PDF_FILEBLOCK_COL23_SPLIT, PDF_FILEBLOCK_COL34_SPLIT,
        PDF_FILEBLOCK_COL45_SPLIT, PDF_FILEBLOCK_COL56_SPLIT, PDF_FILEBLOCK_COL1_TEXTCENTER,
        PDF_FILEBLOCK_COL2_TEXTCENTER, PDF_FILEBLOCK_COL3_TEXTCENTER, PDF_FILEBLOCK_COL4_TEXTCENTER,
        PDF_FILEBLOCK_COL5_TEXTCENTER, PDF_FILEBLOCK_COL6_TEXTCENTER,
        PDF_MARGIN_LEFT = 54, PDF_MARGIN_TOP = 54, PDF_MARGIN_BOTTOM = 54,
        PDF_FILEBLOCK_HEIGHT = 40,
        PDF_PAGE_HEIGHT = 738, PDF_PAGE_RIGHT_EDGE = 558, PDF_TITLEBLOCK_HEIGHT = 36, PDF_HEADERBLOCK_ROW_SPACING = 40;
    private int REPORT_RED = 0x800000;
    /**
     * PDF path-painting operators passed to drawRectRoundCorners: 'f' fills the shape, 'S' strokes
     * its outline, and 's' closes the path and strokes it.
     */
    private static char PDF_COMMAND_CLOSE = 's', PDF_COMMAND_FILL = 'f', PDF_COMMAND_STROKE = 'S';
    /**
     * Widths of the six file-block columns as fractions of the content width. They add up to 1.00,
     * so the last column ends exactly at the right edge.
     */
    private static float PDF_FILEBLOCK_COL1_PCT = 0.22F, PDF_FILEBLOCK_COL2_PCT = 0.10F,
        PDF_FILEBLOCK_COL3_PCT = 0.16F, PDF_FILEBLOCK_COL4_PCT = 0.08F, PDF_FILEBLOCK_COL5_PCT = 0.16F,
        PDF_FILEBLOCK_COL6_PCT = 0.28F;

    static {
        // Runs after the initializers above have set the margins and percentages it reads. Content
        // width is 558 - 54 = 504 points.
        PDF_PAGE_WIDTH = PDF_PAGE_RIGHT_EDGE - PDF_MARGIN_LEFT;
        // The center is 54 + 504 / 2 = 306. The table and the page numbers are centered on this
        // line.
        PDF_PAGE_CENTER = PDF_MARGIN_LEFT + PDF_PAGE_WIDTH / 2;
        // The file block starts 8 points below the 40-point header box, at 54 + 40 + 8 = 102, and
        // ends at 142.
        PDF_FILEBLOCK_TOP = PDF_MARGIN_TOP + PDF_FILEBLOCK_HEIGHT + 8;
        PDF_FILEBLOCK_BOTTOM = PDF_FILEBLOCK_TOP + PDF_FILEBLOCK_HEIGHT;
        // Titles sit in the upper half with a baseline of 117. The dividing line is at 122, and
        // values sit in the lower half with a baseline of 136.
        PDF_FILEBLOCK_TITLE_BASELINE = PDF_FILEBLOCK_TOP + PDF_FILEBLOCK_HEIGHT / 2 - 5;
        PDF_FILEBLOCK_HORIZ_SPLIT = PDF_FILEBLOCK_TOP + PDF_FILEBLOCK_HEIGHT / 2;
        PDF_FILEBLOCK_VALUE_BASELINE = PDF_FILEBLOCK_TOP + PDF_FILEBLOCK_HEIGHT - 6;
        // Column splits are running sums of the percentages: 54 + 0.22 * 504 = 164.88, then
        // 215.28, 295.92, 336.24 and 416.88. The sixth column runs from 416.88 to 558.
        PDF_FILEBLOCK_COL12_SPLIT = PDF_MARGIN_LEFT + PDF_FILEBLOCK_COL1_PCT * PDF_PAGE_WIDTH;
        PDF_FILEBLOCK_COL23_SPLIT = PDF_FILEBLOCK_COL12_SPLIT + PDF_FILEBLOCK_COL2_PCT * PDF_PAGE_WIDTH;
        PDF_FILEBLOCK_COL34_SPLIT = PDF_FILEBLOCK_COL23_SPLIT + PDF_FILEBLOCK_COL3_PCT * PDF_PAGE_WIDTH;
        PDF_FILEBLOCK_COL45_SPLIT = PDF_FILEBLOCK_COL34_SPLIT + PDF_FILEBLOCK_COL4_PCT * PDF_PAGE_WIDTH;
        PDF_FILEBLOCK_COL56_SPLIT = PDF_FILEBLOCK_COL45_SPLIT + PDF_FILEBLOCK_COL5_PCT * PDF_PAGE_WIDTH;
        // Each text center is the column's left edge plus half its width. For column 1 that is 54
        // + 110.88 / 2 = 109.44. Labels are later drawn at this center minus half their own width.
        PDF_FILEBLOCK_COL1_TEXTCENTER = PDF_MARGIN_LEFT + PDF_FILEBLOCK_COL1_PCT * PDF_PAGE_WIDTH / 2;
        PDF_FILEBLOCK_COL2_TEXTCENTER = PDF_FILEBLOCK_COL12_SPLIT + PDF_FILEBLOCK_COL2_PCT * PDF_PAGE_WIDTH / 2;
        PDF_FILEBLOCK_COL3_TEXTCENTER = PDF_FILEBLOCK_COL23_SPLIT + PDF_FILEBLOCK_COL3_PCT * PDF_PAGE_WIDTH / 2;
        PDF_FILEBLOCK_COL4_TEXTCENTER = PDF_FILEBLOCK_COL34_SPLIT + PDF_FILEBLOCK_COL4_PCT * PDF_PAGE_WIDTH / 2;
        PDF_FILEBLOCK_COL5_TEXTCENTER = PDF_FILEBLOCK_COL45_SPLIT + PDF_FILEBLOCK_COL5_PCT * PDF_PAGE_WIDTH / 2;
        PDF_FILEBLOCK_COL6_TEXTCENTER = PDF_FILEBLOCK_COL56_SPLIT + PDF_FILEBLOCK_COL6_PCT * PDF_PAGE_WIDTH / 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput((InputMethodManager.HIDE_IMPLICIT_ONLY), InputMethodManager.HIDE_IMPLICIT_ONLY);
        setContentView(R.layout.activity_save_as);

        Utilities.set_icon_images(findViewById(R.id.saveas_outer_layout));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Reset here so that the flag reflects only the button used for the latest save.
        bEmailAfterCreated = false;
        progressBar = (ProgressBar) findViewById(R.id.pb);
        //set color of progress bar
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.lti_red), PorterDuff.Mode.SRC_IN);
        sHeight = getString(R.string.TXT_HEIGHT);
        txtReportFileName = (VEditText) findViewById(R.id.txtReportFileName);
        // The report name defaults to the survey's cleaned file name. The suffix for the chosen
        // format is added only at save time.
        txtReportFileName.setText(SurveyFile.cleanFileName(Globals.cFile.Name));
        chk_gpx_controlpoints = (CheckBox) findViewById(R.id.chk_gpx_controlpoints);
        tr_placeholder = (TableRow) findViewById(R.id.tr_placeholder);
        tr_GPX_controlpoints = (TableRow) findViewById(R.id.tr_GPX_controlpoints);
        tr_DXF_textsize = (TableRow) findViewById(R.id.tr_DXF_textsize);
        tr_PDF_fontsize = (TableRow) findViewById(R.id.tr_PDF_fontsize);

        // GPX is listed only for GPS surveys, and the two attribute formats only when some record
        // has attributes, so spinner positions vary from survey to survey. The all-formats entry
        // has an empty suffix because its case builds every file name itself.
        reportTypeListEntries = new ArrayList<ReportTypeListEntry>();
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_PDF), Globals.ReportType.pdf, ".pdf"));
        if (Globals.cFile.GPS) reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_GPX), Globals.ReportType.gpx, ".gpx"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_ASCII), Globals.ReportType.ascii, ".asc"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_TEXT), Globals.ReportType.text, ".txt"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_CSV), Globals.ReportType.spreadsheet, ".csv"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_DXF), Globals.ReportType.cad, ".dxf"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_RAW), Globals.ReportType.raw, ".raw"));
        // The bitmap suffixes contain the image size, so 'Site' becomes 'Site_600x600.png' or
        // 'Site_1200x1200.png' and the two images never share a name.
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_SMALLGRAPHIC), Globals.ReportType.smallBitmap, "_600x600.png"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_LARGEGRAPHIC), Globals.ReportType.largeBitmap, "_1200x1200.png"));
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_ALLABOVEFORMATS), Globals.ReportType.allFormats, ""));
        if(Globals.records.hasAttributes()) {
            reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_ATTRIBUTES_CSV), Globals.ReportType.attributes_csv, ".csv"));
            reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_ATTRIBUTES_TXT), Globals.ReportType.attributes_txt, ".txt"));
        }
        // Templates are stored in the data directory, not in the report directory; save_report
        // makes that choice from this entry's type.
        reportTypeListEntries.add(new ReportTypeListEntry(getString(R.string.RPT_TEMPLATE), Globals.ReportType.Template, ".ms4dt"));

        ReportTypeListAdapter reportFormatAdapter = new ReportTypeListAdapter(this, reportTypeListEntries);
        reportFormatAdapter.setDropDownViewResource(R.layout.report_type_item);

        listViewReportFiles = (ListView) findViewById(R.id.MSreportfiles);
        savedReportsLayout = (LinearLayout) findViewById(R.id.saved_reports_layout);
        // A tap only records the index. email_report and delete_report act on it later.
        listViewReportFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                itemPosition = i;
            }
        });
        updateReportList();

        reportFormatSpinner = (Spinner) findViewById(R.id.reportformat_spinner);
        reportFormatSpinner.setAdapter(reportFormatAdapter);
        // All four option rows are hidden first and then one is shown, so switching formats never
        // leaves two rows visible.
        reportFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideSoftKeyboard(ActivitySaveAs.this);
                tr_placeholder.setVisibility(View.GONE);
                tr_DXF_textsize.setVisibility(View.GONE);
                tr_GPX_controlpoints.setVisibility(View.GONE);
                tr_PDF_fontsize.setVisibility(View.GONE);
                // The position indexes the same list the spinner adapter was built from, so
                // position and entry always match.
                switch (reportTypeListEntries.get(position).ReportType) {
                    case cad:
                        tr_DXF_textsize.setVisibility(View.VISIBLE);
                        break;
                    case gpx:
                        tr_GPX_controlpoints.setVisibility(View.VISIBLE);
                        break;
                    case pdf:
                        tr_PDF_fontsize.setVisibility(View.VISIBLE);
                        break;
                    default:
                        tr_placeholder.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }); //closing the listener
        textSizeSpinner = (Spinner) findViewById(R.id.spinner_dxf_textsize);
        ArrayAdapter<CharSequence> textSizeAdapter = ArrayAdapter.createFromResource(this, R.array.dxf_textsize_array, R.layout.spinner_item);
        textSizeAdapter.setDropDownViewResource(R.layout.spinner_item);
        textSizeSpinner.setAdapter(textSizeAdapter);
        // Preselects the fourth text size. The DXF case of do_report_saving_work reads this
        // selection as the text height.
        textSizeSpinner.setSelection(3);
        fontSizeSpinner = (Spinner) findViewById(R.id.spinner_pdf_fontsize);
        ArrayAdapter<CharSequence> fontSizeAdapter = ArrayAdapter.createFromResource(this, R.array.pdf_fontsize_array, R.layout.spinner_item);
        fontSizeAdapter.setDropDownViewResource(R.layout.spinner_item);
        // No selection is set, so the first font size is used until the user picks another.
        // PDFgetData parses the selected entry as a float.
        fontSizeSpinner.setAdapter(fontSizeAdapter);

        listViewReportFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // The file names are read again instead of taken from the adapter, so pos picks
                // the right file only while the list on screen still matches the directory. Only
                // PNG reports open a preview. Returning false leaves the long press unconsumed.
                String[] reports = Utilities.getReportFileNames(Globals.cFile.Name);
                String fileName = reports[pos];
                if(fileName.endsWith(".png")) show_picture_dialog(fileName);
                return false;
            }
        });

        //set up a handler for uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        //an "invisible button" to hide the soft keyboard if the user taps anywhere outside of the Edit boxes
        LinearLayout mainView = (LinearLayout) findViewById(R.id.save_as_table_layout);
        // Touches on the form background and on the format spinner close the keyboard.
        onTapOutsideBehaviour(mainView);
        onTapOutsideBehaviour(reportFormatSpinner);

        InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open once setup is complete, after the hide request at the start of
        // onCreate.
        imm2.toggleSoftInput((InputMethodManager.SHOW_FORCED), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Shows a saved PNG report in a dialog that only its button can close. getButton returns a
     * button only after show, so styling happens in onShow and the click handler is attached after
     * show. The bitmap is decoded from the survey's report directory; if decoding fails,
     * BitmapFactory returns null and the image stays empty.
     */
    public void show_picture_dialog(String fileName) {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_picture_view, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        TextView lblPictureFileName = (TextView) dialogLayout.findViewById(R.id.lblPictureFileName);
        ImageView ivPicture = (ImageView) dialogLayout.findViewById(R.id.ivPicture);
        // Placeholder listener so that the builder creates the positive button. The handler that
        // really closes the dialog is set further down.
        builder.setCancelable(false).setPositiveButton(R.string.BTN_DONE,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.BTN_OK);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();
        lblPictureFileName.setText(fileName);
        String dirName = Globals.cFile.getReportDirectoryName();
        Bitmap bitmap = BitmapFactory.decodeFile(Globals.MapSmartDirString + dirName + File.separator + fileName);
        ivPicture.setImageBitmap(bitmap);

        // Replaces the dialog's built-in click handling for this button, so dismiss has to be
        // called explicitly.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    //this hides the soft keyboard when the user taps on any area that shouldn't keep it open
    protected void onTapOutsideBehaviour(View v) {
        // Returning false lets the touch continue to normal handling, so the spinner still opens
        // after the keyboard is hidden.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(ActivitySaveAs.this); return false;
            }
        });
    }

    //hide soft keyboard programmatically
    protected static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus() can be null when no view has focus; then there is nothing to hide.
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) return;
        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    /**
     * Refreshes the saved-report list from the survey's report directory and hides the section
     * when there is nothing to show.
     */
    private void updateReportList() {
        String[] reports = Utilities.getReportFileNames(Globals.cFile.Name);
        // Every refresh drops the selection, so email and delete need a new tap afterwards.
        itemPosition = -1;
        // With no reports the old adapter is kept, but the section becomes INVISIBLE, which still
        // keeps its space in the layout.
        if (reports.length > 0) {
            adapter = new ArrayAdapter<String>(this, R.layout.file_list_item, android.R.id.text1, reports);
            listViewReportFiles.setAdapter(adapter);
            listViewReportFiles.invalidate();
            savedReportsLayout.setVisibility(View.VISIBLE);
        } else savedReportsLayout.setVisibility(View.INVISIBLE);
        savedReportsLayout.invalidate();
    }

    /**
     * Click handler shared by Save and Save and Email; the id of the pressed button decides
     * whether an email chooser follows. An invalid name or a running export makes the click do
     * nothing. When the target already exists, the confirmation dialog posts Overwrite or Cancel
     * to the handler and only Overwrite starts writing; otherwise writing starts at once.
     */
    public void save_report(View view) {
        if (txtReportFileName.isValid() && !bGeneratingReport) {
            hideSoftKeyboard(this);
            bEmailAfterCreated = (view.getId() == R.id.btnSaveAndEmail);
            mReportTypeListEntry = (ReportTypeListEntry) reportFormatSpinner.getSelectedItem();
            strReportName = txtReportFileName.getText().toString();
            // addFileExtension leaves a name that already ends in the suffix unchanged, so typing
            // 'Site.pdf' does not give 'Site.pdf.pdf'.
            strReportName = addFileExtension(strReportName, mReportTypeListEntry.ReportFileSuffix);
            // Templates go to the data directory; every other format goes to the survey's report
            // directory.
            if (mReportTypeListEntry.ReportType == Globals.ReportType.Template) {
                reportFile = new File(Globals.MapSmartDataDir + File.separator + strReportName);
            } else {
                reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + strReportName);
            }
            if (reportFile.exists()) { //prompt user to see if they want to overwrite existing file
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
                builder.setView(dialogLayout);
                TextView txtConfirmPrompt = (TextView) dialogLayout.findViewById(R.id.txtConfirmPrompt);
                // Cancel reaches HandleFileOverwriteMessage through the handler. The OK listener
                // here is empty because the OK handler is attached after show.
                builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = Message.obtain();
                            msg.arg1 = HandlerMessage.Cancel.ordinal();
                            mIncomingFileOverwriteHandler.sendMessage(msg);
                        }
                    }).setPositiveButton(R.string.BTN_OK,
                    new DialogInterface.OnClickListener() {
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
                // The prompt names the final file name, suffix included.
                txtConfirmPrompt.setText(getString(R.string.QRY_OVERWRITEFILE) + " " + strReportName + " " + getString(R.string.QRY_QUESTIONMARK));
                alert.show();
                // Attached after show, since getButton needs a shown dialog. It dismisses the
                // dialog first and then asks the handler to start writing.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        Message msg = Message.obtain();
                        msg.arg1 = HandlerMessage.Overwrite.ordinal();
                        mIncomingFileOverwriteHandler.sendMessage(msg);
                    }
                });
            } else StartReportWriter();
        }
    }

    /**
     * Shows the progress bar and starts the background export. onPostExecute hides the bar again,
     * whatever the outcome.
     */
    private void StartReportWriter() {
        //turn on progress bar
        progressBar.setVisibility(View.VISIBLE);
        progressBar.invalidate();
        //now call the actual work thread
        new DoReportWorkTask().execute();
    }

    /**
     * Static handler that holds the activity only through a weak reference, so queued messages do
     * not keep a closed activity alive. It forwards every message to HandleFileOverwriteMessage.
     */
    private static class IncomingFileOverwriteHandler extends Handler {
        private final WeakReference<ActivitySaveAs> mActivityWeakReference;

        IncomingFileOverwriteHandler(ActivitySaveAs activity) {
            mActivityWeakReference = new WeakReference<>(activity);
        }
        public void handleMessage(Message msg) {
            ActivitySaveAs activity = mActivityWeakReference.get();
            activity.HandleFileOverwriteMessage(msg);
        }
    }

    /**
     * arg1 carries a HandlerMessage ordinal, so reordering that enum changes how messages are
     * decoded. Cancel does nothing more, because the dialog has already closed itself.
     */
    private void HandleFileOverwriteMessage(Message msg) {
        HandlerMessage switchInput = HandlerMessage.values()[msg.arg1];
        switch(switchInput) {
            case Overwrite:
                StartReportWriter();
                break;
            case Cancel:
                break;
        }
    }

    /**
     * Runs do_report_saving_work off the UI thread and returns an empty string. onPostExecute then
     * runs on the UI thread to stop the progress bar, refresh the list and report the outcome.
     */
    private class DoReportWorkTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            bGeneratingReport = true;
            try {
                // The writers create Toasts from this worker thread, which needs a Looper. On a
                // thread that already has one, prepare throws, and that case is ignored.
                Looper.prepare();
            } catch (Exception e) {
                //a looper may already exist on this thread
            }
            do_report_saving_work();
            return("");
        }
        @Override
        protected void onPostExecute(final String message) {
            bGeneratingReport = false;
            progressBar.setVisibility(View.INVISIBLE); //turn off progress bar
            progressBar.invalidate();
            // Refreshing also sets itemPosition back to -1, so a selection made before the export
            // is dropped.
            updateReportList();
            if (bReportGenerationError) {
                Toast.makeText(getApplicationContext(), getString(R.string.ERR_REPORTWRITINGFAILURE), Toast.LENGTH_LONG).show();
                bReportGenerationError = false;
            } else { //message the user that the file was created successfully
                // In all-formats mode no created message is shown, neither by the writers nor
                // here. The error toast still appears if any single format failed.
                if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Picks the writer from the spinner's current selection and runs on the worker thread. After
     * single-format writers it can open the email chooser for the file just written. Each writer
     * catches its own errors and sets bReportGenerationError; this catch only gets what escapes
     * them, such as a failing email or viewer step.
     */
    public void do_report_saving_work() {
        // Cleared on every run; only the allFormats case sets it again.
        bAllFormats = false;
        try {
            switch (((ReportTypeListEntry) reportFormatSpinner.getSelectedItem()).ReportType) {
                case ascii:
                    writeASCIIfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case attributes_csv:
                    writeAttributeCSVfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case attributes_txt:
                    writeAttributeTXTfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case text:
                    writeTextFile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case spreadsheet:
                    writeCSVfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case raw:
                    writeRAWfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case gpx:
                    writeGPXfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case cad:
                    // Group code 40, the text height, followed by the chosen size on its own line.
                    // A selection of 2 gives the two lines '40' and '2'.
                    DXFtextsize = "40" + "\r\n" + textSizeSpinner.getSelectedItem().toString() + "\r\n";
                    writeCADFile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case smallBitmap:
                    createSmallBitmap();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case largeBitmap:
                    createLargeBitmap();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                case Template:
                    createTemplate();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    break;
                // After writing, a viewer opens only if a bare ACTION_VIEW intent resolves to some
                // activity, no email was requested, and the report email setting equals the
                // literal compared in the condition. The activity then finishes. If no PDF viewer
                // is found, only a toast is shown.
                case pdf:
                    writePDFfile();
                    if (bEmailAfterCreated) EmailCompletedFile();
                    PackageManager pm = getPackageManager();
                    Intent oIntent = new Intent(Intent.ACTION_VIEW);
                    List resInfo = pm.queryIntentActivities(oIntent, 0);

                    if (resInfo.size() > 0 && !bEmailAfterCreated && !bAllFormats && Globals.ReportEmail.equalsIgnoreCase("owner@mail.example")) {
                        try {
                            oIntent.setDataAndType(Uri.fromFile(reportFile), "application/pdf");
                            startActivity(oIntent);
                            finish();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.ERR_PDFVIEWERFAILURE), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                // Writes every listed format under one base name, giving each writer its own
                // reportFile; GPX is written only for GPS surveys. Templates and attribute reports
                // are not part of this run. Each writer traps its own errors, so one failed format
                // does not stop the rest.
                case allFormats:
                    bAllFormats = true;
                    strReportName = txtReportFileName.getText().toString();
                    // Suffixes are added here rather than in save_report. A base name of 'Site'
                    // gives 'Site.asc', 'Site.gpx', 'Site.txt' and so on.
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".asc"));
                    writeASCIIfile();
                    if (Globals.cFile.GPS) {
                        reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".gpx"));
                        writeGPXfile();
                    }
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".txt"));
                    writeTextFile();
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".csv"));
                    writeCSVfile();
                    // Here the DXF text height is fixed at 1 instead of using the spinner value.
                    DXFtextsize = "40" + "\r\n" + "1" + "\r\n";
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".dxf"));
                    writeCADFile();
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".raw"));
                    writeRAWfile();
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, ".pdf"));
                    writePDFfile();
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, "_600x600.png"));
                    createSmallBitmap();
                    reportFile = new File(Globals.cFile.getReportDirectoryFullPath() + addFileExtension(strReportName, "_1200x1200.png"));
                    createLargeBitmap();
                    // Opens one chooser with every report file listed for the survey, not only the
                    // ones written in this run.
                    if (bEmailAfterCreated) EmailAllReports();
                    break;
            }
        } catch (Exception e) {
            Utilities.logError(e, "DoReportSavingWork");
            bReportGenerationError = true;
        }
    }

    /**
     * Appends the suffix unless the name already ends with it: 'Site' with '.pdf' gives
     * 'Site.pdf', and 'Site.pdf' stays as it is. An empty suffix leaves every name unchanged.
     */
    private String addFileExtension(String filename, String extension) {
        if (!filename.endsWith(extension)) { filename = filename + extension; }
        return(filename);
    }

    /**
     * Emails the saved report tapped last. It does nothing when no report is selected or while an
     * export is running.
     */
    public void email_report (View view) {
        if (itemPosition != -1  && !bGeneratingReport) {
            // Takes the name from the list's adapter at the stored index, so it matches what the
            // user saw.
            strReportName = (String) listViewReportFiles.getItemAtPosition(itemPosition);
            reportFile = new File(Globals.MapSmartDirString + Globals.cFile.getReportDirectoryName() + File.separator + strReportName);
            EmailCompletedFile();
        }
    }

    /**
     * Asks before deleting the tapped report, and returns quietly if the file no longer exists.
     * Only OK deletes the file and refreshes the list, which also clears the selection.
     */
    public void delete_report (View view) { //show confirmation
        if (itemPosition != -1  && !bGeneratingReport) {
            strReportName = (String) listViewReportFiles.getItemAtPosition(itemPosition);
            String dirName = Globals.cFile.getReportDirectoryName();
            reportFile = new File(Globals.MapSmartDirString + dirName + File.separator + strReportName);
            if (!reportFile.exists()) return;
            //prompt user to see if they want to delete the file
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
            builder.setView(dialogLayout);
            TextView txtConfirmPrompt = (TextView) dialogLayout.findViewById(R.id.txtConfirmPrompt);
            builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setPositiveButton(R.string.BTN_OK,
                new DialogInterface.OnClickListener() {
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
            txtConfirmPrompt.setText(getString(R.string.QRY_DELETEFILE) + " " + strReportName + getString(R.string.QRY_QUESTIONMARK));
            // Attached after show because getButton needs a shown dialog. It replaces the built-in
            // dismiss, so dismiss is called here before deleting.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    reportFile.delete();
                    updateReportList();
                }
            });
        }
    }

    /**
     * Opens a chooser to send reportFile as one attachment, addressed to the configured report
     * email, with a subject built from the file name. The request code passed is
     * Activity.RESULT_OK, which is -1, and a negative request code means no result is delivered
     * back.
     */
    private void EmailCompletedFile () {
        Intent oIntent = new Intent(android.content.Intent.ACTION_SEND);
        oIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {Globals.ReportEmail};
        oIntent.putExtra(Intent.EXTRA_EMAIL, to);
        oIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(reportFile));
        oIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.TXT_EMAILING) + " " + reportFile.getName());
        oIntent.putExtra("exit_on_sent", true);
        startActivityForResult(Intent.createChooser(oIntent, getString(R.string.CAP_SENDSURVEYFILE)), Activity.RESULT_OK);
    }

    /**
     * Attaches every file listed for the survey, each resolved under MapSmartDirString plus the
     * cleaned survey name, and offers them together through a chooser with a multiple-send intent.
     */
    private void EmailAllReports () {
        Intent oIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        oIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {Globals.ReportEmail};
        oIntent.putExtra(Intent.EXTRA_EMAIL, to);
        String sFileName = SurveyFile.cleanFileName(Globals.cFile.Name);
        oIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.TXT_EMAILING) + " " + sFileName + " " + getString(R.string.TXT_REPORTS));
        oIntent.putExtra("exit_on_sent", true);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String[] Reports = Utilities.getReportFileNames(Globals.cFile.Name);
        for (int i = 0; i < Reports.length; i++) {
            File fileIn = new File(Globals.MapSmartDirString + sFileName, Reports[i]);
            uris.add(Uri.fromFile(fileIn)); //Add each file to the ArrayList
        }
        oIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivityForResult(Intent.createChooser(oIntent, getString(R.string.CAP_SENDSURVEYFILE)), RESULT_OK);
    }

    /**
     * Writes a GPX 1.1 document: metadata, an optional track through the control points, then
     * waypoints. For a non-GPS survey it returns without creating a file. Coordinates are written
     * through toUSAg and elevations with 4 decimals.
     */
    protected void writeGPXfile() {
        try {
            if (!Globals.cFile.GPS) return;
            Record rec;
            Boolean bHasControlPoints = false;
            int i;
            // The track needs a record whose CpNum is above 1, which means at least a second
            // control point.
            for (i = 0; i < Globals.records.size(); i++) {
                if (Globals.records.get(i).CpNum > 1) {
                    bHasControlPoints = true;
                    break;
                }
            }
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            bw.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" + "\r\n\r\n");
            bw.append("<gpx xmlns=" + '"' + "http://www.topografix.com/GPX/1/1" + '"' + "\r\n");
            bw.append("xmlns:xsi=" + '"' + "http://www.w3.org/2001/XMLSchema-instance" + '"' + ">\r\n");
            bw.append("  <metadata>\r\n");
            bw.append("    <link href=\"http://www.acmesurvey.example\">\r\n");
            bw.append("      <text>Acme Survey Co.</text>\r\n");
            bw.append("    </link>\r\n");
            bw.append("  </metadata>\r\n");
            // The track is written only when the checkbox is on, such a control point exists and
            // the method is not range-range. It contains every record with CpNum above 0, in list
            // order.
            if (chk_gpx_controlpoints.isChecked() && bHasControlPoints && Globals.cFile.SurveyMethod != SurveyFile.SurveyMethodType.stRangeRange) {
                bw.append("  <trk>\r\n");
                bw.append("    <name>MapSmart Survey: " + Globals.cFile.Name + "</name>\r\n");
                bw.append("    <trkseg>\r\n");
                for (i = 0; i < Globals.records.size(); i++) {
                    rec = Globals.records.get(i);
                    if (rec.CpNum > 0) {
                        bw.append("      <trkpt lat=" + '"' + Utilities.toUSAg(rec.Latitude) + '"');
                        bw.append(" lon=" + '"' + Utilities.toUSAg(rec.Longitude) + '"' + ">\r\n");
                        bw.append("        <ele>" + Utilities.FormatNum(rec.getAltitude(), 4) + "</ele>\r\n");
                        bw.append("        <name>Point " + rec.PointNumberString() + " (Control point " + Integer.toString(rec.CpNum) + ")</name>\r\n");
                        // A desc element is written only when the feature name, note, category or
                        // subcategory is non-empty. Attributes are added inside it, but attributes
                        // alone do not produce one.
                        if (rec.feature.Name.length() > 0 || rec.Note.length() > 0 || rec.Category.length() > 0 || rec.SubCategory.length() > 0) {
                            bw.append("        <desc>");
                            if (rec.feature.Name.length() > 0) bw.append(" Feature name: " + rec.feature.Name);
                            if (rec.Category.length() > 0) bw.append(" Category: " + rec.Category);
                            if (rec.SubCategory.length() > 0) bw.append(" SubCategory: " + rec.SubCategory);
                            if (rec.Attributes.size() > 0) {
                                for (Attribute attrib : rec.Attributes) bw.append(attrib.getGPXentry());
                            }
                            // CP1 is added for every point numbered above 1.
                            if (rec.PointNumber > 1) bw.append(" CP1: " + Integer.toString(rec.CP1));
                            if (rec.Note.length() > 0) bw.append(" Note: " + rec.Note);
                            bw.append(" </desc>\r\n");
                        }
                        bw.append("      </trkpt>\r\n");
                    }
                }
                bw.append("    </trkseg>\r\n");
                bw.append("  </trk>\r\n");
            }
            for (i=0; i<Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                // By Java precedence this reads: (no control point and the note lacks the
                // checkpoint text) or the checkbox is on. With the checkbox on, every record
                // becomes a waypoint, control points included.
                if (rec.CpNum <= 0 && !rec.Note.contains(getText(R.string.TXT_CHECKPOINT)) || chk_gpx_controlpoints.isChecked()) {
                    bw.append("  <wpt lat=" + '"' + Utilities.toUSAg(rec.Latitude) + '"');
                    bw.append(" lon=" + '"' + Utilities.toUSAg(rec.Longitude) + '"' + ">\r\n");
                    bw.append("    <ele>" + Utilities.FormatNum(rec.getAltitude(), 4) + "</ele>\r\n");
                    bw.append("    <name>Point " + rec.PointNumberString());
                    if (rec.CpNum > 0) bw.append(" (CP " + Integer.toString(rec.CpNum) + ")");
                    bw.append(" </name>\r\n");
                    bw.append("    <desc>");
                    if (rec.Note.length() > 0) bw.append(" Note: " + rec.Note);
                    if (rec.feature.Name.length() > 0) bw.append(" Feature name: " + rec.feature.Name);
                    if (rec.Category.length() > 0) bw.append(" Category: " + rec.Category);
                    if (rec.SubCategory.length() > 0) bw.append(" SubCategory: " + rec.SubCategory);
                    if (rec.Attributes.size() > 0) {
                        for (Attribute attrib : rec.Attributes) bw.append(attrib.getGPXentry());
                    }
                    if (rec.CP1 > 0) bw.append(" CP1: " + Integer.toString(rec.CP1));
                    // CP2 is reported only for range-range surveys.
                    if (rec.getCP2() > 0 && Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
                        bw.append(" CP2: " + Integer.toString(rec.getCP2()));
                    }
                    bw.append(" </desc>\r\n");
                    bw.append("  </wpt>\r\n");
                }
            }
            bw.append("</gpx>\r\n");
            // Closing bw flushes the buffered text into fw before the FileWriter is closed.
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteGPXfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Writes a comma-separated header block, a column line and one line per record from
     * ReportASCIIline. Units come from LaserData.Meters as M or F.
     */
    protected void writeASCIIfile() {
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            Record rec;
            String sTemp;
            bw.append(getString(R.string.TXT_FILE) + "," + Globals.cFile.Name + "\r\n");
            bw.append(getString(R.string.TXT_DATE) + "," + (new Date()).toString() + "\r\n");
            bw.append(getString(R.string.TXT_METHOD) + "," + Globals.cFile.SurveyMethodString(this) + (Globals.cFile.GPS ? " Detail" : "") + "\r\n");
            sTemp = getString(R.string.TXT_UNITS) + "," + (LaserData.Meters ? "M" : "F") + "\r\n";
            bw.append(sTemp);
            // The reference angle line appears only for baseline surveys.
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline)
                bw.append(getString(R.string.TXT_REFERENCEANGLE) + "," + Utilities.FormatNum(Globals.cFile.RefAzimuth) + "\r\n");
            bw.append(getString(R.string.TXT_PROJECTNOTE) + ',' + Globals.cFile.Note + "\r\n");
            sTemp = "Point,X,Y,Z,Desc" + "\r\n";
            // GPS surveys add Lat, Lon and Alt after Z; the record line itself comes from
            // ReportASCIIline.
            if (Globals.cFile.GPS) sTemp = "Point,X,Y,Z,Lat,Lon,Alt,Desc" + "\r\n";
            bw.append(sTemp);
            for (int i = 0; i < Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                bw.append(rec.ReportASCIIline(this) + "\r\n");
            }
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteASCIIfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Writes a fixed-width table. The point is padded to 7 characters. Local surveys then get X, Y
     * and Z right-aligned in 9 characters each; GPS surveys get DMS latitude and longitude in 12
     * each and altitude in 10. Type and name follow in 12 each, then the note. A results section
     * follows when Globals.results has entries.
     */
    protected void writeTextFile() {
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            Record rec;
            String sNewline = "\r\n";
            String sTemp;
            bw.append(getString(R.string.CAP_FILE) + " " + Globals.cFile.Name + sNewline);
            bw.append(getString(R.string.CAP_DATE) + " " + (new Date()).toString() + sNewline);
            bw.append(getString(R.string.CAP_SURVEYMETHOD) + " " + Globals.cFile.SurveyMethodString(this) + (Globals.cFile.GPS ? " Detail" : "") + sNewline);
            bw.append(getString(R.string.CAP_PROJECTNOTE) + " " + Globals.cFile.Note + sNewline);
            sTemp = getString(R.string.CAP_UNITS) + " " + (LaserData.Meters ? "M" : "F") + sNewline;
            bw.append(sTemp);
            sTemp = Utilities.padRight(getString(R.string.TXT_POINT), 7);
            if (!Globals.cFile.GPS) sTemp += "     X        Y        Z    ";
            if (Globals.cFile.GPS) sTemp += "   " + getString(R.string.TXT_LATITUDE) + "       " + getString(R.string.TXT_LONGITUDE) + "    " + getString(R.string.TXT_ALTITUDE) + "   ";
            sTemp += Utilities.padRight(getString(R.string.TXT_TYPE), 12);
            sTemp += Utilities.padRight(getString(R.string.TXT_NAME), 12);
            sTemp += " " + getString(R.string.TXT_NOTE) + sNewline;
            bw.append(sTemp);
            for (Integer i=0; i<Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                sTemp = Utilities.padRight(rec.PointNumberString(),7);
                if (!Globals.cFile.GPS) sTemp += Utilities.padLeft(Utilities.FormatNum(rec.X), 9) + Utilities.padLeft(Utilities.FormatNum(rec.Y), 9) + Utilities.padLeft(Utilities.FormatNum(rec.Z), 9);
                if (Globals.cFile.GPS) sTemp += " " + Utilities.padRight(Utilities.toDMSstring(rec.Latitude), 12) + "  " + Utilities.padRight(Utilities.toDMSstring(rec.Longitude), 12) + "  " + Utilities.padLeft(Utilities.FormatNum(rec.getAltitude()), 10) + "  ";
                sTemp += " " + Utilities.padRight(rec.feature.getModeString(), 12);
                sTemp += Utilities.padRight(rec.feature.Name, 12);
                //add the height attribute
                if(rec.Attributes.size() > 0) {
                    for(Attribute attrib : rec.Attributes) {
                        if(attrib.Name.equals(sHeight)) {
                            sTemp += Utilities.padLeft(Utilities.FormatNum(attrib.getDoubleValue()), 9);
                            break;
                        } else {
                            sTemp += Utilities.padLeft("", 9);
                        }
                    }
                }

                sTemp += " " + rec.Note + sNewline;
                bw.append(sTemp);
            }
            //now add the results
            if (Globals.results != null && Globals.results.size() > 0) {
                bw.append("\r\n");
                for (Result res : Globals.results) {
                    // '~' separates the parts of a result value, so '1.2~3.4' is written as '1.2,
                    // 3.4'.
                    sTemp = res.Caption + ": " + res.Value.replace("~",", ") + "\r\n";
                    bw.append(sTemp);
                }
            }
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteTextfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Uses the same header block as the ASCII report, then named columns that include category and
     * subcategory, one ReportCSVline per record, and the results section.
     */
    protected void writeCSVfile() {
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            Record rec;
            String sTemp;
            bw.append(getString(R.string.TXT_FILE) + "," + Globals.cFile.Name + "\r\n");
            bw.append(getString(R.string.TXT_DATE) + "," + (new Date()).toString() + "\r\n");
            bw.append(getString(R.string.TXT_METHOD) + "," + Globals.cFile.SurveyMethodString(this) + (Globals.cFile.GPS ? " Detail" : "") + "\r\n");
            sTemp = getString(R.string.TXT_UNITS) + "," + (LaserData.Meters ? "M" : "F") + "\r\n";
            bw.append(sTemp);
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline)
                bw.append(getString(R.string.TXT_REFERENCEANGLE) + "," + Utilities.FormatNum(Globals.cFile.RefAzimuth) + "\r\n");
            bw.append(getString(R.string.TXT_PROJECTNOTE) + ',' + Globals.cFile.Note + "\r\n");
            sTemp = getString(R.string.TXT_POINT) + ",";
            if (!Globals.cFile.GPS) sTemp += "X,Y,Z,";
            if (Globals.cFile.GPS) sTemp += getString(R.string.TXT_LATITUDE) + "," + getString(R.string.TXT_LONGITUDE) + "," + getString(R.string.TXT_ALTITUDE) + ",";
            sTemp += getString(R.string.TXT_TYPE) + ",";
            sTemp += getString(R.string.TXT_NAME) + ",";
            sTemp += getString(R.string.TXT_CATEGORY) + ",";
            sTemp += getString(R.string.TXT_SUBCATEGORY) + ",";
            sTemp += getString(R.string.TXT_NOTE) + "\r\n";
            bw.append(sTemp);
            for (int i=0; i<Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                sTemp = rec.ReportCSVline() + "\r\n";
                bw.append(sTemp);
            }
            //now add the results
            if (Globals.results != null && Globals.results.size() > 0) {
                bw.append("\r\n");
                for (Result res : Globals.results) {
                    // '~' becomes two spaces here, not a comma, since a comma would split the
                    // value into an extra CSV field.
                    sTemp = res.Caption + ": " + res.Value.replace("~","  ") + "\r\n";
                    bw.append(sTemp);
                }
            }
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteCSVfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Writes a one-line header of KEY=value pairs, then one ReportRawLine per record, passing the
     * height attribute name to each.
     */
    protected void writeRAWfile() {
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            String sTemp = "LI1FILE=" + '"' + Globals.cFile.Name + '"';
            // Only the baseline, the two radial methods and range-range set PROCEDURE. Any other
            // method leaves the key out, giving for example LI1FILE="Site", UNITS="M", and so on.
            switch (Globals.cFile.SurveyMethod) {
                case stBaseline: sTemp += ", PROCEDURE=" + '"' + "BASELINE" + '"'; break;
                case stRadialAE: sTemp += ", PROCEDURE=" + '"' + "RADIALAE" + '"'; break;
                case stRadialAZ: sTemp += ", PROCEDURE=" + '"' + "RADIALAZ" + '"'; break;
                case stRangeRange: sTemp += ", PROCEDURE=" + '"' + "RANGETRI" + '"'; break;
            }
            sTemp += ", UNITS=" + '"' + (LaserData.Meters ? "M" : "F") + '"';
            sTemp += ", AZIMUTH=" +Utilities.FormatNum(Globals.cFile.RefAzimuth);
            sTemp += ", STOREZ=" + '"' + "YES" + '"';
            sTemp += ", FDESC=" + '"' + Globals.cFile.Note + '"';
            bw.append(sTemp + "\r\n");
            for (int i=0; i<Globals.records.size(); i++) {
                Record rec = Globals.records.get(i);
                sTemp = rec.ReportRawLine(sHeight);
                bw.append(sTemp + "\r\n");
            }
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteRAWfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Writes an ASCII DXF file in group-code and value pairs, one per line. Order matters: HEADER
     * first, then ENTITIES with text, points and line segments, and EOF last.
     */
    protected void writeCADFile() {
        // recEnd and recLast start as empty records so that they are definitely assigned before
        // the area code reads them.
        Record rec, recStart, recEnd = new Record(), recLast = new Record();
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
//here we create the DXF header: the area the file covers and the units the user was working in,
//set both as $INSUNITS and as $MEASUREMENT.
            bw.append("0\r\nSECTION\r\n2\r\nHEADER\r\n");
            // The drawing extents come from the map's scale rectangle. EXTMIN pairs the left edge
            // with ScaleTop + ScaleHeight, and EXTMAX pairs the right edge with ScaleTop.
            bw.append("9\r\n$EXTMIN\r\n10\r\n" + Utilities.toUSAg(Globals.zmap.ScaleLeft) + "\r\n20\r\n" + Utilities.toUSAg(Globals.zmap.ScaleTop + Globals.zmap.ScaleHeight) + "\r\n");
            bw.append("9\r\n$EXTMAX\r\n10\r\n" + Utilities.toUSAg(Globals.zmap.ScaleLeft + Globals.zmap.ScaleWidth) + "\r\n20\r\n" + Utilities.toUSAg(Globals.zmap.ScaleTop) + "\r\n");
            // $DIMAUNIT 0 selects decimal degrees for angles. For metric surveys $INSUNITS 6 and
            // $MEASUREMENT 1 are written; otherwise 2 and 0.
            bw.append("9\r\n$DIMAUNIT\r\n70\r\n0\r\n");
            if (Globals.cFile.Meters) bw.append("9\r\n$INSUNITS\r\n70\r\n6\r\n9\r\n$MEASUREMENT\r\n70\r\n1\r\n");
            else bw.append("9\r\n$INSUNITS\r\n70\r\n2\r\n9\r\n$MEASUREMENT\r\n70\r\n0\r\n");
            bw.append("0\r\nENDSEC\r\n");
            //the end of the header section
            bw.append("0\r\nSECTION\r\n2\r\nENTITIES\r\n");
//first we write out the text components
            String sNoteSpacer = " ";
            // With plot labels on, notes get a two-space gap from their point.
            if (Globals.PlotLabels) { sNoteSpacer = "  "; }
            for (int i = 0; i < Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                // Around each point the code writes the point number at bottom right, the note at
                // bottom left, the height attribute at bottom right and the elevation at top
                // right, each on its own layer.
                WriteDXFpointText(rec, "PointNumbers", DXFjustify.BRight, rec.PointNumberString() + " ", DXFcolor.None);
                String sNote = rec.Note;
                if (sNote.length() > 0) {
                    WriteDXFpointText(rec, "Notes", DXFjustify.BLeft, sNoteSpacer + sNote, DXFcolor.None);
                }
                //add the height attribute
                if(rec.Attributes.size() > 0) {
                    for(Attribute attrib : rec.Attributes) {
                        if(attrib.Name.equals(sHeight)) {
                            WriteDXFpointText(rec, "Heights", DXFjustify.BRight, Utilities.FormatNum(attrib.getDoubleValue()) + " ", DXFcolor.None);
                            break;
                        }
                    }
                }
                WriteDXFpointText(rec, "Elev", DXFjustify.TRight, Utilities.FormatNum(rec.Z), DXFcolor.None);
            }
//and then write out the point entities
            for (int i = 0; i < Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                // POINT entities on layer Points carry X, Y and Z under group codes 10, 20 and 30.
                bw.append("0\r\nPOINT\r\n8\r\nPoints\r\n10\r\n" + Utilities.toUSAg(rec.X));
                bw.append("\r\n20\r\n" + Utilities.toUSAg(rec.Y));
                bw.append("\r\n30\r\n" + Utilities.toUSAg(rec.Z) + "\r\n");
            }
//and now we process all the feature data from the Area, Curve and Line hashes
//first we do the Areas units
            if (Globals.hshAreas.Hash.size() > 0) {
                for (String areaName : Globals.hshAreas.getHashNames()) {
                    PointGroup pcgPoints = Globals.hshAreas.Hash.get(areaName);
                    rec = pcgPoints.AreaCenter();
                    WriteDXFpointText(rec, "AreaNames", DXFjustify.Centered, " " + areaName, DXFcolor.Green);
                    if (pcgPoints.size() > 1) {
                        for (int i = 1; i < pcgPoints.size(); i++) {
                            recStart = Globals.records.getRecordByPointNumber(pcgPoints.get(i - 1));
                            recEnd = Globals.records.getRecordByPointNumber(pcgPoints.get(i));
                            WriteDXFlineSegment("Areas", recStart, recEnd, DXFcolor.Green);
                        }
                        //close the area back to its first point
                        if (pcgPoints.size() > 2) {
                            recLast = Globals.records.getRecordByPointNumber(pcgPoints.get(0));
                            WriteDXFlineSegment("Areas", recEnd, recLast, DXFcolor.Green);
                        }
                        else {
                            recLast = recEnd;
                        }
                    } else {
                        rec = Globals.records.getRecordByPointNumber(pcgPoints.get(0));
                        WriteDXFpointEntity("Areas", rec);
                    }
                }
            }
//then we do the same thing with the Curves
            if (Globals.hshCurves.Hash.size() > 0) {
                for (String curveName : Globals.hshCurves.getHashNames()) {
                    PointGroup pcgPoints = Globals.hshCurves.Hash.get(curveName);
                    rec = pcgPoints.AreaCenter();
                    WriteDXFpointText(rec, "CurveNames", DXFjustify.Centered, " " + curveName, DXFcolor.Blue);
                    if (pcgPoints.size() > 1) {
                        for (int i = 1; i < pcgPoints.size(); i++) {
                            recStart = Globals.records.getRecordByPointNumber(pcgPoints.get(i-1));
                            recEnd = Globals.records.getRecordByPointNumber(pcgPoints.get(i));
                            WriteDXFlineSegment("Curves", recStart, recEnd, DXFcolor.Blue);
                        }
                    } else {
                        rec = Globals.records.getRecordByPointNumber(pcgPoints.get(0));
                        WriteDXFpointEntity("Curves", rec);
                    }
                }
            }
//and then we do the same thing with the Lines
            if (Globals.hshLines.Hash.size() > 0) {
                for (String lineName : Globals.hshLines.getHashNames()) { //iterate through names of the Lines
                    PointGroup pcgPoints = Globals.hshLines.Hash.get(lineName);
                    rec = pcgPoints.AreaCenter();
                    WriteDXFpointText(rec, "LineNames", DXFjustify.Centered, " " + lineName, DXFcolor.Black);
                    if (pcgPoints.size() > 1) {
                        for (int i = 1; i < pcgPoints.size(); i++) {
                            recStart = Globals.records.getRecordByPointNumber(pcgPoints.get(i-1));
                            recEnd = Globals.records.getRecordByPointNumber(pcgPoints.get(i));
                            WriteDXFlineSegment("Lines", recStart, recEnd, DXFcolor.Black);
                        }
                    } else {
                        rec = Globals.records.getRecordByPointNumber(pcgPoints.get(0));
                        WriteDXFpointEntity("Lines", rec);
                    }
                }
            }
            // Closes the ENTITIES section and ends the file with EOF.
            bw.append("0\r\n" + "ENDSEC\r\n0\r\nEOF\r\n");
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // Only IOException is caught here; anything else reaches the catch in
            // do_report_saving_work.
            Utilities.logError(e, "WriteCADfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Justification choices for the text labels. WriteDXFpointText turns each one into its own
     * pair of 72 and 73 codes.
     */
    private enum DXFjustify {
        BLeft("0"), BRight("1"), TLeft("2"), TRight("3"), Centered("4");
        private final String name;
        DXFjustify(String s) { name = s; }
        public String justifyCode() { return name; }
    }

    /**
     * DXF color index numbers written under group code 62. None writes no color at all, so the
     * entity takes the color of its layer.
     */
    private enum DXFcolor {
        None("0"), Red("1"), Yellow("2"), Green("3"), Cyan("4"), Blue("5"), Magenta("6"), Black("7"), Grey("8"), LtGrey("9");
        private final String name;
        DXFcolor(String s) { name = s; }
        public String colorCode() { return name; }
    }

    /**
     * Answers from the overwrite dialog, sent as the ordinal in Message.arg1.
     */
    private enum HandlerMessage {
        Overwrite,
        Cancel
    }

    /**
     * LINE entity: the start point goes under codes 10/20/30 and the end point under 11/21/31. A
     * color code is added only when the color is not None.
     */
    private void WriteDXFlineSegment(String layer, Record recStart, Record recEnd, DXFcolor color) throws IOException {
        bw.append("0\r\nLINE\r\n8\r\n" + layer + "\r\n");
        if (color != DXFcolor.None) { bw.append("62\r\n" + color.colorCode() + "\r\n"); }
        bw.append("10\r\n" + Utilities.toUSAg(recStart.X) + "\r\n20\r\n" + Utilities.toUSAg(recStart.Y) + "\r\n30\r\n" + Utilities.toUSAg(recStart.Z));
        bw.append("\r\n11\r\n" + Utilities.toUSAg(recEnd.X) + "\r\n21\r\n" + Utilities.toUSAg(recEnd.Y) + "\r\n31\r\n" + Utilities.toUSAg(recEnd.Z) + "\r\n"); }

    /**
     * POINT entity on the given layer, used for groups that hold a single point.
     */
    private void WriteDXFpointEntity(String layer, Record rec) throws IOException {
        bw.append("0\r\nPOINT\r\n8\r\n" + layer);
        bw.append("\r\n10\r\n" + Utilities.toUSAg(rec.X) + "\r\n20\r\n" + Utilities.toUSAg(rec.Y) + "\r\n30\r\n" + Utilities.toUSAg(rec.Z) + "\r\n");
    }

    /**
     * VERTEX entity using the same coordinate codes as a POINT.
     */
    private void WriteDXFvertexEntity(String layer, Record rec) throws IOException {
        bw.append("0\r\nVERTEX\r\n8\r\n" + layer);
        bw.append("\r\n10\r\n" + Utilities.toUSAg(rec.X) + "\r\n20\r\n" + Utilities.toUSAg(rec.Y) + "\r\n30\r\n" + Utilities.toUSAg(rec.Z) + "\r\n");
    }

    /**
     * TEXT entity: layer, the height from DXFtextsize, an optional color, then justification,
     * where 72 is horizontal (0 left, 1 center, 2 right) and 73 is vertical (1 bottom, 2 middle, 3
     * top). The insertion point and the alignment point (11/21/31) are both the record's position,
     * since justified text is placed by its alignment point. DXFtextsize must be set before this
     * is called.
     */
    private void WriteDXFpointText(Record rec, String layer, DXFjustify justify, String text, DXFcolor color) throws IOException {
        bw.append("0\r\nTEXT\r\n8\r\n" + layer + "\r\n" + DXFtextsize);
        if (color != DXFcolor.None) { bw.append("62\r\n" + color.colorCode() + "\r\n"); }
        switch (justify) {
            case BLeft: bw.append("72\r\n0\r\n73\r\n1\r\n"); break;
            case BRight: bw.append("72\r\n2\r\n73\r\n1\r\n"); break;
            case TLeft: bw.append("72\r\n0\r\n73\r\n3\r\n"); break;
            case TRight: bw.append("72\r\n2\r\n73\r\n3\r\n"); break;
            case Centered: bw.append("72\r\n1\r\n73\r\n2\r\n"); break;
        }
        bw.append("10\r\n" + Utilities.toUSAg(rec.X) + "\r\n20\r\n" + Utilities.toUSAg(rec.Y) + "\r\n30\r\n" + Utilities.toUSAg(rec.Z));
        bw.append("\r\n11\r\n" + Utilities.toUSAg(rec.X) + "\r\n21\r\n" + Utilities.toUSAg(rec.Y) + "\r\n31\r\n" + Utilities.toUSAg(rec.Z));
        bw.append("\r\n1\r\n" + text + "\r\n");
    }

    /**
     * Renders the map at 600 by 600 pixels from the survey's CP1 and CP2 and saves it as PNG. PNG
     * is lossless, so the quality argument of 100 has no effect.
     */
    protected void createSmallBitmap() {
        try {
            Utilities.ensureReportDirectory();
            MapScale mapScale = new MapScale(600,600);
            Bitmap bitmap = mapScale.DrawMapOnBMP(Globals.cFile.CP1, Globals.cFile.CP2);
            FileOutputStream out = new FileOutputStream(reportFile, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteSmallBitmapFile");
            bReportGenerationError = true;
        }
    }

    /**
     * Same as the small image, at 1200 by 1200 pixels.
     */
    protected void createLargeBitmap() {
        try {
            Utilities.ensureReportDirectory();
            MapScale mapScale = new MapScale(1200,1200);
            Bitmap bitmap = mapScale.DrawMapOnBMP(Globals.cFile.CP1, Globals.cFile.CP2);
            FileOutputStream out = new FileOutputStream(reportFile, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteLsrgeBitmapfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Only the report name is passed to WriteFileTemplate; reportFile supplies the name shown in
     * the toast. The toast does not check bAllFormats because templates are never part of the
     * all-formats run. A false result marks the run as failed.
     */
    protected void createTemplate() {
        if (SurveyFile.WriteFileTemplate(strReportName)) {
            Toast.makeText(getApplicationContext(), reportFile.getName() + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } else {
            bReportGenerationError = true;
        }
    }

    /**
     * Builds the PDF in order. Page 1 holds the header box, the file block and the map image.
     * Pages 2 onward hold the point table until every row is drawn. flush and close then write the
     * document to reportFile.
     */
    private void writePDFfile() {
        try {
            Utilities.ensureReportDirectory();
            pdf = new PDF(new FileOutputStream(reportFile));
            Page page = new Page(pdf, Letter.PORTRAIT);
            PDFreportHeader(page);
            PDFfileBlock(page);
            //create the image and position appropriately
            MapScale mapScale = new MapScale(1200,1200);
            Bitmap bitmap = mapScale.DrawMapOnBMP(Globals.cFile.CP1, Globals.cFile.CP2);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The 1200-pixel map is encoded as PNG in memory. The quality value is ignored for
            // PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 , bos);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            BufferedInputStream bif = new BufferedInputStream(bis);
            Image image = new Image(pdf, bif, ImageType.PNG);
            // The image sits 10 points under the file block, at 142 + 10 = 152, and is scaled to
            // the 504-point content width. The factor is 504 / 1200 = 0.42, so the square map is
            // 504 points tall and ends at 656, above the 738 bottom line.
            image.setPosition(PDF_MARGIN_LEFT, PDF_FILEBLOCK_TOP + PDF_FILEBLOCK_HEIGHT + 10);
            image.scaleBy(PDF_PAGE_WIDTH/image.getWidth());
            image.drawOn(page);
            PDFpageNumber(page, 1);
            //build the table
            Table table = new Table();
            table.setData(PDFgetData(), Table.DATA_HAS_1_HEADER_ROWS);
            table.setCellBordersWidth(2);
            // White borders of width 2 give gaps between cells rather than visible lines on the
            // white page.
            table.setCellBordersColor(0xFFFFFF);
            table.autoAdjustColumnWidths();
            table.rightAlignNumbers();
            // The table is centered only after its column widths are fixed: x = 306 - width / 2.
            // Each later page starts at the top margin and breaks at the bottom margin.
            table.setPosition(PDF_PAGE_CENTER - table.getWidth()/2, PDF_MARGIN_TOP);
            table.setBottomMargin(PDF_MARGIN_BOTTOM);
            //draw the table on the page(s)
            int page_num = 2;
            while (table.hasMoreData()) {
                page = new Page(pdf, Letter.PORTRAIT);
                table.drawOn(page);
                PDFpageNumber(page, page_num);
                page_num++;
            }
            pdf.flush();
            pdf.close();
        } catch (Exception e) {
            Utilities.logError(e, "createPDF");
            bReportGenerationError = true;
        }
    }

    /**
     * Draws the title box at the top of page 1: a filled rounded rectangle outlined in black, the
     * app icon, two titles, the version and the date. Errors are only logged here, so a failing
     * header still lets the rest of the report be written.
     */
    private void PDFreportHeader(Page page) {
        try {
            //create the header rectangles
            page.setBrushColor(0xFFDAB9);
            // Fill and outline are two passes over the same 504 by 40 box at (54, 54). The fill
            // uses the brush color and the stroke uses the pen color, so each color is set just
            // before its pass.
            page.drawRectRoundCorners(PDF_MARGIN_LEFT, PDF_MARGIN_TOP, PDF_PAGE_WIDTH, PDF_HEADERBLOCK_ROW_SPACING, 3,3, PDF_COMMAND_FILL);
            page.setPenColor(0x000000);
            page.drawRectRoundCorners(PDF_MARGIN_LEFT, PDF_MARGIN_TOP, PDF_PAGE_WIDTH, PDF_HEADERBLOCK_ROW_SPACING, 3,3, PDF_COMMAND_STROKE);
            //create fonts
            Font font = new Font(pdf, CoreFont.HELVETICA_BOLD);
            font.setSize(12);
            Font font_small = new Font(pdf, CoreFont.HELVETICA);
            font_small.setSize(7);
            //create and position the MapSmartIcon
            InputStream is = getResources().openRawResource(R.drawable.mapsmart_icon);
            Image icon = new Image(pdf, is, ImageType.PNG);
            // The icon is scaled to 36 - 8 = 28 points tall and placed 6 points below the top of
            // the box.
            icon.scaleBy((PDF_TITLEBLOCK_HEIGHT-8)/icon.getHeight());
            icon.setPosition(PDF_MARGIN_LEFT + 2, PDF_MARGIN_TOP + 6);
            icon.drawOn(page);
            //add "MapSmart" text
            TextLine text = new TextLine(font,"MapSmart");
            text.setColor(REPORT_RED);
            // Title baseline is 54 + 36 / 2 - 4 = 68, starting just right of the icon with 2
            // points on each side.
            text.setPosition(PDF_MARGIN_LEFT + 2 + icon.getWidth() + 2, PDF_MARGIN_TOP + PDF_TITLEBLOCK_HEIGHT/2-4);
            text.drawOn(page);
            //add "Survey Report" text
            TextLine text2 = new TextLine(font, getString(R.string.TXT_SURVYREPORT));
            text2.setColor(REPORT_RED);
            // Right-aligned by subtracting its own width from the right edge, 2 points in.
            text2.setPosition(PDF_PAGE_RIGHT_EDGE - 2 - text2.getWidth(), PDF_MARGIN_TOP + PDF_TITLEBLOCK_HEIGHT/2-4);
            text2.drawOn(page);
            //add company name text
            TextLine text3 = new TextLine(font_small, "Acme Survey Co.");
            text3.setColor(REPORT_RED);
            // Second line of the left-hand stack; its baseline is the box middle plus this text's
            // height, minus 2.
            text3.setPosition(PDF_MARGIN_LEFT + 2 + icon.getWidth() + 2, PDF_MARGIN_TOP + PDF_TITLEBLOCK_HEIGHT/2 + text3.getHeight() - 2);
            text3.drawOn(page);
            //add version text
            TextLine text4 = new TextLine(font_small, Utilities.getVersionString());
            text4.setColor(REPORT_RED);
            // Version and date share the lowest baseline, 54 + 36 - 1 = 89, with the version on
            // the left and the date on the right.
            text4.setPosition(PDF_MARGIN_LEFT + 2 + icon.getWidth() + 2, PDF_MARGIN_TOP + PDF_TITLEBLOCK_HEIGHT - 1);
            text4.drawOn(page);
            //add date text
            TextLine text5 = new TextLine(font_small, (new Date()).toString());
            text5.setColor(REPORT_RED);
            text5.setPosition(PDF_PAGE_RIGHT_EDGE - 2 - text5.getWidth(), PDF_MARGIN_TOP + PDF_TITLEBLOCK_HEIGHT - 1);
            text5.drawOn(page);
        } catch (Exception e) { Utilities.logError(e, "PDFreportHeader"); }
    }

    /**
     * Draws the 504 by 40 file-block grid at y 102 with one horizontal split and five column
     * splits. It then centers a bold title and a value in each of the six columns. The values come
     * from the shared survey: cleaned name, record count, method, units, reference angle and note.
     */
    private void PDFfileBlock(Page page) {
        try {
            page.setPenColor(0x000000);
            page.drawRect(PDF_MARGIN_LEFT, PDF_FILEBLOCK_TOP, PDF_PAGE_WIDTH, PDF_FILEBLOCK_HEIGHT);
            page.drawLine(PDF_MARGIN_LEFT, PDF_FILEBLOCK_HORIZ_SPLIT, PDF_PAGE_RIGHT_EDGE, PDF_FILEBLOCK_HORIZ_SPLIT);
            page.drawLine(PDF_FILEBLOCK_COL12_SPLIT, PDF_FILEBLOCK_TOP, PDF_FILEBLOCK_COL12_SPLIT, PDF_FILEBLOCK_BOTTOM);
            page.drawLine(PDF_FILEBLOCK_COL23_SPLIT, PDF_FILEBLOCK_TOP, PDF_FILEBLOCK_COL23_SPLIT, PDF_FILEBLOCK_BOTTOM);
            page.drawLine(PDF_FILEBLOCK_COL34_SPLIT, PDF_FILEBLOCK_TOP, PDF_FILEBLOCK_COL34_SPLIT, PDF_FILEBLOCK_BOTTOM);
            page.drawLine(PDF_FILEBLOCK_COL45_SPLIT, PDF_FILEBLOCK_TOP, PDF_FILEBLOCK_COL45_SPLIT, PDF_FILEBLOCK_BOTTOM);
            page.drawLine(PDF_FILEBLOCK_COL56_SPLIT, PDF_FILEBLOCK_TOP, PDF_FILEBLOCK_COL56_SPLIT, PDF_FILEBLOCK_BOTTOM);
            Font font_Bold = new Font(pdf, CoreFont.HELVETICA_BOLD);
            font_Bold.setSize(11);
            Font font = new Font(pdf, CoreFont.HELVETICA);
            font.setSize(8);
            TextLine text = new TextLine(font_Bold, getString(R.string.TXT_FILE));
            text.setPosition(PDF_FILEBLOCK_COL1_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_TITLE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font_Bold, getString(R.string.TXT_POINTS));
            text.setPosition(PDF_FILEBLOCK_COL2_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_TITLE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font_Bold, getString(R.string.TXT_METHOD));
            text.setPosition(PDF_FILEBLOCK_COL3_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_TITLE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font_Bold, getString(R.string.TXT_UNITS));
            text.setPosition(PDF_FILEBLOCK_COL4_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_TITLE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font_Bold, getString(R.string.TXT_REFANGLE));
            text.setPosition(PDF_FILEBLOCK_COL5_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_TITLE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font_Bold, getString(R.string.TXT_PROJECTNOTE));
            text.setPosition(PDF_FILEBLOCK_COL6_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_TITLE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font, Globals.cFile.getCleanFileName());
            text.setPosition(PDF_FILEBLOCK_COL1_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_VALUE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font, Integer.toString(Globals.records.size()));
            text.setPosition(PDF_FILEBLOCK_COL2_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_VALUE_BASELINE);
            text.drawOn(page);
            // The method string is built with Globals.context rather than with this activity.
            text = new TextLine(font, Globals.cFile.SurveyMethodString(Globals.context));
            text.setPosition(PDF_FILEBLOCK_COL3_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_VALUE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font, (Globals.cFile.Meters ? getString(R.string.OPT_METERS) : getString(R.string.OPT_FEET)));
            text.setPosition(PDF_FILEBLOCK_COL4_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_VALUE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font, Utilities.FormatNum(Globals.cFile.RefAzimuth));
            text.setPosition(PDF_FILEBLOCK_COL5_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_VALUE_BASELINE);
            text.drawOn(page);
            text = new TextLine(font, Globals.cFile.Note);
            text.setPosition(PDF_FILEBLOCK_COL6_TEXTCENTER - text.getWidth()/2, PDF_FILEBLOCK_VALUE_BASELINE);
            text.drawOn(page);
        } catch (Exception e) { Utilities.logError(e, "PDFfileBlock");}
    }

    /**
     * Centers 'Page n' on the 306 center line just below the 738 bottom line, offset by its own
     * height plus 2 points.
     */
    private void PDFpageNumber(Page page, int page_num) {
        try {
            Font font = new Font(pdf, CoreFont.HELVETICA);
            font.setSize(8);
            TextLine text = new TextLine(font, getString(R.string.TXT_PAGE) + " " + Integer.toString(page_num));
            text.setPosition(PDF_PAGE_CENTER - text.getWidth()/2, PDF_PAGE_HEIGHT + text.getHeight() + 2);
            text.drawOn(page);
        } catch (Exception e) { Utilities.logError(e, "PDFpageNumber");}
    }

    /**
     * Builds the table rows as strings. A bold header row comes first, then one row per record
     * with X, Y and Z or DMS latitude, longitude and altitude depending on GPS, then type, name,
     * category, subcategory and note. The font size comes from the PDF font spinner. On any error
     * the rows built so far are returned; if the size fails to parse, that is none.
     */
    private List<List<Cell>> PDFgetData() {
        List<List<Cell>> list = new ArrayList<List<Cell>>();
        try {
            //the table data includes a heading row
            //create the fonts
            Font font_Bold = new Font(pdf, CoreFont.HELVETICA_BOLD);
            float fl_fontsize = Float.parseFloat(fontSizeSpinner.getSelectedItem().toString());
            font_Bold.setSize(fl_fontsize);
            Font font = new Font(pdf, CoreFont.HELVETICA);
            font.setSize(fl_fontsize);
            //build the header row
            List<Cell> row = new ArrayList<Cell>();
            row.add(new Cell(font_Bold, getString(R.string.TXT_POINT)));
            if (!Globals.cFile.GPS) {
                row.add(new Cell(font_Bold, getString(R.string.TXT_X)));
                row.add(new Cell(font_Bold, getString(R.string.TXT_Y)));
                row.add(new Cell(font_Bold, getString(R.string.TXT_Z)));
            }
            if (Globals.cFile.GPS) {
                row.add(new Cell(font_Bold, getString(R.string.TXT_LATITUDE)));
                row.add(new Cell(font_Bold, getString(R.string.TXT_LONGITUDE)));
                row.add(new Cell(font_Bold, getString(R.string.TXT_ALTITUDE)));
            }
            row.add(new Cell(font_Bold, getString(R.string.TXT_TYPE)));
            row.add(new Cell(font_Bold, getString(R.string.TXT_NAME)));
            row.add(new Cell(font_Bold, getString(R.string.TXT_CATEGORY)));
            row.add(new Cell(font_Bold, getString(R.string.TXT_SUBCATEGORY)));
            row.add(new Cell(font_Bold, getString(R.string.TXT_NOTE)));
            //specify how to draw the cells of the header row
            for (int i = 0; i < row.size() - 1; i++) {
                Cell cell = row.get(i);
                cell.setTextAlignment(2097152); //right align every column but the last
                cell.setRightPadding(i == 0 ? 3 : 10); //make extra room (right padding) between columns
            }
            list.add(row);
            //get the rest of the data rows
            Record rec;
            for (int i=0; i<Globals.records.size(); i++) { //these rows only contain strings
                rec = Globals.records.get(i);
                //create the row
                row = new ArrayList<Cell>();
                // The point cell gets a trailing space and the same alignment constant as the
                // header cells; the other data cells keep the default alignment.
                Cell pCell = new Cell(font, rec.PointNumberString() + " ");
                pCell.setTextAlignment(2097152);
                row.add(pCell);
                if (!Globals.cFile.GPS) {
                    row.add(new Cell(font, Utilities.FormatNum(rec.X)));
                    row.add(new Cell(font, Utilities.FormatNum(rec.Y)));
                    row.add(new Cell(font, Utilities.FormatNum(rec.Z)));
                }
                if (Globals.cFile.GPS) {
                    row.add(new Cell(font, Utilities.toDMSstring(rec.Latitude)));
                    row.add(new Cell(font, Utilities.toDMSstring(rec.Longitude)));
                    row.add(new Cell(font, Utilities.FormatNum(rec.getAltitude())));
                }
                row.add(new Cell(font, rec.feature.getModeString()));
                row.add(new Cell(font, rec.feature.Name));
                row.add(new Cell(font, rec.Category));
                row.add(new Cell(font, rec.SubCategory));
                row.add(new Cell(font, rec.Note));
                //specify how to draw the cells of the data row
                for (int j = 0; j < row.size() - 1; j++) {
                    Cell cell = row.get(j);
                    cell.setRightPadding(j == 0 ? 3 : 10); //make extra room (right padding) between columns
                }
                list.add(row);
            }
        } catch (Exception e) { Utilities.logError(e, "ActivitySaveAs:PDFgetData"); }
        return list;
    }

    /**
     * Works like the CSV report without the reference angle or the results section. Each record
     * line is followed by one line per attribute from getAttributeReportCSVstring.
     */
    protected void writeAttributeCSVfile() {
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            Record rec;
            String sTemp;
            bw.append(getString(R.string.TXT_FILE) + "," + Globals.cFile.Name + "\r\n");
            bw.append(getString(R.string.TXT_DATE) + "," +         (new Date()).toString() + "\r\n");
            bw.append(getString(R.string.TXT_METHOD) + "," + Globals.cFile.SurveyMethodString(this) + (Globals.cFile.GPS ? " Detail" : "") + "\r\n");
            sTemp = getString(R.string.TXT_UNITS) + "," + (LaserData.Meters ? "M" : "F") + "\r\n";
            bw.append(sTemp);
            bw.append(getString(R.string.TXT_PROJECTNOTE) + ',' + Globals.cFile.Note + "\r\n");
            sTemp = getString(R.string.TXT_POINT) + ",";
            if (!Globals.cFile.GPS) sTemp += "X,Y,Z,";
            if (Globals.cFile.GPS) sTemp += getString(R.string.TXT_LATITUDE) + "," + getString(R.string.TXT_LONGITUDE) + "," + getString(R.string.TXT_ALTITUDE) + ",";
            sTemp += getString(R.string.TXT_TYPE) + "," + getString(R.string.TXT_NAME) + ",";
            sTemp += getString(R.string.TXT_CATEGORY) + ",";
            sTemp += getString(R.string.TXT_SUBCATEGORY) + ",";
            sTemp += getString(R.string.TXT_NOTE) + "\r\n";
            bw.append(sTemp);
            for (int i=0; i<Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                sTemp = rec.ReportCSVline() + "\r\n";
                bw.append(sTemp);
                if(!rec.Attributes.isEmpty()) {
                    for(Attribute attrib : rec.Attributes) {
                        sTemp = attrib.getAttributeReportCSVstring() + "\r\n";
                        bw.append(sTemp);
                    }
                }
            }
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteAttributeCSVfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Works like the text report without the height column or the results section. Each record is
     * followed by one line per attribute, built by getAttributeReportTXTstring with a width of 7,
     * the same as the point column.
     */
    protected void writeAttributeTXTfile() {
        try {
            Utilities.ensureReportDirectory();
            FileWriter fw = new FileWriter(reportFile, false);
            bw = new BufferedWriter(fw);
            Record rec;
            String sNewline = "\r\n", sTemp;
            bw.append(getString(R.string.CAP_FILE) + " " + Globals.cFile.Name + sNewline);
            bw.append(getString(R.string.CAP_DATE) + " " + (new Date()).toString() + sNewline);
            bw.append(getString(R.string.CAP_SURVEYMETHOD) + " " + Globals.cFile.SurveyMethodString(this) + (Globals.cFile.GPS ? " Detail" : "") + sNewline);
            sTemp = getString(R.string.CAP_UNITS) + " " + (LaserData.Meters ? "M" : "F") + sNewline;
            bw.append(sTemp);
            sTemp = Utilities.padRight(getString(R.string.TXT_POINT), 7);
            if (!Globals.cFile.GPS) sTemp += "     X        Y        Z    ";
            if (Globals.cFile.GPS) sTemp += "   " + getString(R.string.TXT_LATITUDE) + "       " + getString(R.string.TXT_LONGITUDE) + "    " + getString(R.string.TXT_ALTITUDE) + "   ";
            sTemp += Utilities.padRight(getString(R.string.TXT_TYPE), 12);
            sTemp += Utilities.padRight(getString(R.string.TXT_NAME), 12);
            sTemp += " " + getString(R.string.TXT_NOTE) + sNewline;
            bw.append(sTemp);
            for (int i=0; i<Globals.records.size(); i++) {
                rec = Globals.records.get(i);
                sTemp = Utilities.padRight(rec.PointNumberString(),7);
                if (!Globals.cFile.GPS) sTemp += Utilities.padLeft(Utilities.FormatNum(rec.X), 9) + Utilities.padLeft(Utilities.FormatNum(rec.Y), 9) + Utilities.padLeft(Utilities.FormatNum(rec.Z), 9);
                if (Globals.cFile.GPS) sTemp += " " + Utilities.padRight(Utilities.toDMSstring(rec.Latitude), 12) + "  " + Utilities.padRight(Utilities.toDMSstring(rec.Longitude), 12) + "  " + Utilities.padLeft(Utilities.FormatNum(rec.getAltitude()), 10) + "  ";
                sTemp += " " + Utilities.padRight(rec.feature.getModeString(), 12);
                sTemp += Utilities.padRight(rec.feature.Name, 12);
                // The subcategory is printed only alongside a non-empty category.
                if (rec.Category.length() > 0) { sTemp += " " + rec.Category + " " + rec.SubCategory; }
                sTemp += " " + rec.Note + sNewline;
                bw.append(sTemp);
                //and then output each of the attributes for this point
                if(!rec.Attributes.isEmpty()) {
                    for(Attribute attrib : rec.Attributes) {
                        sTemp = attrib.getAttributeReportTXTstring(7);
                        bw.append(sTemp + "\r\n");
                    }
                }
            }
            bw.close();
            fw.close();
            if (!bAllFormats) Toast.makeText(getApplicationContext(), strReportName + " " + getString(R.string.TXT_CREATED), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.logError(e, "WriteTextfile");
            bReportGenerationError = true;
        }
    }

    /**
     * Up navigation returns to the shot or volume screen of the survey's method. Any method not
     * listed falls back to the main activity.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parentActivity = new Intent(this,ActivityMain.class);
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:   parentActivity = new Intent(this, BL_shotscreen.class); break;
            case stRadialAE:   parentActivity = new Intent(this, RAE_shotscreen.class); break;
            case stRadialAZ:   parentActivity = new Intent(this, RAZ_shotscreen.class); break;
            case stRangeRange: parentActivity = new Intent(this, RR_shotscreen.class); break;
            case stRadialTP:   parentActivity = new Intent(this, RTP_shotscreen.class); break;
            case stVolumeAE:   parentActivity = new Intent(this, RAE_volume.class); break;
            case stVolumeAZ:   parentActivity = new Intent(this, RAZ_volume.class); break;
            case stVolumeTP:   parentActivity = new Intent(this, RTP_volume.class); break;
        }
        return parentActivity;
    }

    //the following code adds the actionbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the shared main menu and lets Utilities set its icons.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Utilities.set_menu_icons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home starts the parent chosen in getSupportParentActivityIntent as a new activity. Other
        // items go to the shared helper and then to the superclass.
        if (item.getItemId() == android.R.id.home) { startActivity(getSupportParentActivityIntent()); return true;}
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
