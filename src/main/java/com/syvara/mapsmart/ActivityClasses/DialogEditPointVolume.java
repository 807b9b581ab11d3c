/*
 * Each resume loads the current record's point number, heights and volume type into the form. The
 * user's type choice is held in a field until submit writes heights and note back to
 * Globals.record, recalculates all records, refreshes hashes, saves the survey file and returns to
 * the parent. The height fields are looked up in onCreate, so onResume depends on it running
 * first. feature_select both highlights an icon and sets the pending note, which is how onResume
 * shows the stored type. Cancel writes nothing, and both exits share the same parent lookup.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Edits one point of a volume survey (Globals.record): its volume type, kept in the record's note
 * as the volume screens write it (base, projected base, pile or checkpoint), and the instrument
 * and target heights of its shot. The volume counterpart of DialogClassify, which does not write
 * heights for volume surveys.
 */
public class DialogEditPointVolume extends AppCompatActivity {
    /**
     * Only getSupportParentActivityIntent reads this flag, to choose between the point detail view
     * and the volume screen as the place to return to.
     */
    private Boolean bEditing = false;
    private VEditText txtInstHT;
    private VEditText txtTargetHT;
    // The volume type note chosen on this screen; the record's note is only replaced on submit.
    private String sVolumeNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false when absent, so callers that do not send it always return to
        // the volume screen.
        bEditing = getIntent().getBooleanExtra("EditingPoint", false);
        this.setContentView(R.layout.dialog_edit_point_volume);
        Utilities.set_icon_images(this.findViewById(R.id.edit_point_volume_layout));

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Lookup texts
        txtInstHT = (VEditText) findViewById(R.id.txtIH);
        txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);

        onTapOutsideBehaviour(this.findViewById(R.id.edit_point_volume_layout));
    }

    /**
     * The listener returns false so touches still reach the view after the keyboard is hidden.
     */
    protected void onTapOutsideBehaviour(View vHideKeyboard) {
        vHideKeyboard.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                hideSoftKeyboard(DialogEditPointVolume.this);
                return false;
            }
        });
    }

    /**
     * Any failure, such as no focused view, is ignored, so touching outside a field never crashes
     * the screen.
     */
    protected static void hideSoftKeyboard(Activity activity) {
        try {InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);}
        catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();

        // With PointNumber 12 the label reads the TXT_POINT text followed by ": 12".
        String strCapPoint = getString(R.string.TXT_POINT) + ": " + Integer.toString(Globals.record.PointNumber);
        ((TextView) findViewById(R.id.lblPointNumber)).setText(strCapPoint);

        // Volume shots keep both heights on Shot1.
        txtInstHT.setValueAsDouble(Globals.record.Shot1.InstHt);
        txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);

        // The current type is read back from the note, as the volume screens do for a reshoot.
        // A note that is none of the four types (a traverse control point) hides the type row and
        // is left unchanged.
        sVolumeNote = null;
        // The row is shown first because an earlier resume with a non-volume note may have hidden
        // it, and the activity keeps that visibility between resumes.
        findViewById(R.id.edit_volume_type_row).setVisibility(View.VISIBLE);
        // equalsIgnoreCase lets a note stored in a different case still match; Note has to be
        // non-null here or the call throws.
        if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_BASE)))
            feature_select(findViewById(R.id.btn_volume_base));
        else if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PROJECTEDBASE)))
            feature_select(findViewById(R.id.btn_volume_projectedbase));
        else if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_PILE)))
            feature_select(findViewById(R.id.btn_volume_pile));
        else if (Globals.record.Note.equalsIgnoreCase(getString(R.string.TXT_CHECKPOINT)))
            feature_select(findViewById(R.id.btn_volume_pointcheck));
        else
            findViewById(R.id.edit_volume_type_row).setVisibility(View.GONE);
    }

    /**
     * Called both by the icon clicks and by onResume; resetting all four icons first keeps at most
     * one showing its selected _b image.
     */
    public void feature_select(View view) {

        // reset to gray the volume type images, then toggle on the one the user has selected
        Utilities.set_icon_resource(findViewById(R.id.btn_volume_base), "volumetoe");
        Utilities.set_icon_resource(findViewById(R.id.btn_volume_projectedbase), "volumeprojectedbase");
        Utilities.set_icon_resource(findViewById(R.id.btn_volume_pile), "volumepile");
        Utilities.set_icon_resource(findViewById(R.id.btn_volume_pointcheck), "pointcheckpoint");

        // A view whose id is none of the four leaves every icon grey and sVolumeNote unchanged.
        switch (view.getId()) {
            case R.id.btn_volume_base:
                Utilities.set_icon_resource(findViewById(R.id.btn_volume_base), "volumetoe_b");
                // The note stored is the same localized string that onResume compares against, so
                // a saved type is recognised on the next edit.
                sVolumeNote = getString(R.string.TXT_BASE);
                break;
            case R.id.btn_volume_projectedbase:
                Utilities.set_icon_resource(findViewById(R.id.btn_volume_projectedbase), "volumeprojectedbase_b");
                sVolumeNote = getString(R.string.TXT_PROJECTEDBASE);
                break;
            case R.id.btn_volume_pile:
                Utilities.set_icon_resource(findViewById(R.id.btn_volume_pile), "volumepile_b");
                sVolumeNote = getString(R.string.TXT_PILE);
                break;
            case R.id.btn_volume_pointcheck:
                Utilities.set_icon_resource(findViewById(R.id.btn_volume_pointcheck), "pointcheckpoint_b");
                sVolumeNote = getString(R.string.TXT_CHECKPOINT);
                break;
        }
    }

    public void btn_cancel_click(View val) {
        // Nothing has been written to the record yet, so cancelling only leaves the screen.
        Intent intent = getSupportParentActivityIntent();
        // CLEAR_TOP closes this screen and anything else above the parent when the parent is
        // already in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void btn_submit_click(View val) {

        // Any invalid height leaves the screen open with nothing saved.
        if (!txtInstHT.isValid()) return;
        if (!txtTargetHT.isValid()) return;

        // Heights go into the record before Recalculate below, so the rebuild of all coordinates
        // uses the new values.
        Globals.record.Shot1.InstHt = txtInstHT.getValueAsDouble();
        Globals.record.Shot1.TargetHt = txtTargetHT.getValueAsDouble();

        // Null means onResume found a note outside the four types and nothing was picked, so that
        // original note is kept.
        if (sVolumeNote != null)
            Globals.record.Note = sVolumeNote;

        hideSoftKeyboard(this);

        // The heights of a traverse control point move every point shot from it, so all
        // coordinates are rebuilt rather than only this record's.
        Globals.records.Recalculate();
        HashSupport.HashRefresh();

        // A failed write is only reported. The in-memory changes stay and navigation still
        // happens.
        if (!SurveyFile.WriteFile())
            Toast.makeText(getApplicationContext(), R.string.ERR_SDCARDWRITEERROR, Toast.LENGTH_LONG).show();

        // Submit uses the same parent lookup as cancel, so an edit opened from point detail goes
        // back to that same record.
        Intent data = getSupportParentActivityIntent();
        data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(data);
    }

    /**
     * Parent screen is the volume screen of the survey method, with ActivityMain used if no case
     * matches. When editing from a point detail view it returns to DialogPointDetail with the
     * record index.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent retval = new Intent(this, ActivityMain.class);

        // Any survey method other than the three volume methods keeps the ActivityMain default.
        switch (Globals.cFile.SurveyMethod) {
            case stVolumeAE:
                retval = new Intent(this, RAE_volume.class);
                break;
            case stVolumeAZ:
                retval = new Intent(this, RAZ_volume.class);
                break;
            case stVolumeTP:
                retval = new Intent(this, RTP_volume.class);
                break;
        }

        // For point detail edits the index is passed on so the same record is shown again on return.
        if (bEditing) {
            // Other return destinations keep the volume-screen intent even while editing.
            switch (Globals.EditReturnDestination) {
                case cPointDetailDescription:
                case cPointDetailXYZ:
                case cPointDetailRaw:
                    retval = new Intent(this, DialogPointDetail.class);
                    retval.putExtra("PDRecIdx", Globals.PDRecIdx);
                    // With this flag a point detail screen already on the stack is returned to
                    // instead of piling a new one above this dialog.
                    retval.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                default:
                    break;
            }
        }
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the parent without adding CLEAR_TOP, unlike cancel and submit; on this path
        // only the point detail intent carries that flag.
        if (item.getItemId() == android.R.id.home) {
            startActivity(getSupportParentActivityIntent());
            return true;
        }
        // Other items go to the shared helper first, and the framework's result is what gets
        // returned.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
