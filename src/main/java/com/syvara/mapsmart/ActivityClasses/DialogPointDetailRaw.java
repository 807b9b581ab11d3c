/*
 * Shows the raw shot measurements of one survey record, selected by the shared index
 * Globals.PDRecIdx, and lets the user move between records, jump to a point number, flip
 * orientation, delete, reshoot or open the edit screens. onCreateView adapts captions and hidden
 * rows to the file's survey method once, and pd_raw_refresh then reloads Globals.record from
 * Globals.records and repaints every field. The navigation handlers only change PDRecIdx and call
 * pd_raw_refresh. Handlers that change data work through SurveyFile, Globals.records and
 * LaserData. After each click the host activity is notified through OnRawPDrecIdxChangedListener,
 * so the host must implement that interface.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

/**
 * Holds only view references; all record state lives in Globals, so a new instance shows whichever
 * record PDRecIdx selects when it is created.
 */
public class DialogPointDetailRaw extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the host activity and called after each click handled in onClick.
     */
    public interface OnRawPDrecIdxChangedListener {
        void onRawPDrecIdxChanged();
    }

    /**
     * Set in onAttach to the host activity itself. onClick uses it after every click, so the
     * fragment must be attached before any button is pressed.
     */
    OnRawPDrecIdxChangedListener mCallback;

    private View view;
    private Context context;
    private ViewGroup viewGroup;
    private VEditText txtPTnum;
    private TextView txt_note;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is the only check. An activity without the interface fails here at attach
            // time, with a message naming the activity, rather than later inside onClick.
            mCallback = (OnRawPDrecIdxChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRawPDrecIdxChangedListener");
        }
    }

    /**
     * Inflates the layout, sets captions and hides rows to suit the current survey method, wires
     * all ten buttons to this fragment, then fills the fields through pd_raw_refresh. The hiding
     * done here happens once; afterwards pd_raw_refresh only toggles the orientation row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = container;
        view = inflater.inflate(R.layout.dialog_pd_raw, container, false);
        Utilities.set_icon_images(view);

        // Sets the shared return destination to this screen's value. The edit handlers set it
        // again just before they launch their activities.
        Globals.EditReturnDestination = Globals.EditReturn.cPointDetailRaw;

        TextView txt;

        // A survey method not listed in this switch keeps the layout's default captions and rows.
        switch (Globals.cFile.SurveyMethod) {
            // In baseline mode pd_raw_refresh labels the shot 1 column with the origin and the
            // shot 2 column with the feature. Both angles are shown as azimuths, and the two
            // height captions name the origin height and the feature height.
            case stBaseline:
                txt = (TextView) view.findViewById(R.id.pd_raw_angle_cap_1);
                txt.setText(getString(R.string.CAP_AZ));
                txt = (TextView) view.findViewById(R.id.pd_raw_angle_cap_2);
                txt.setText(getString(R.string.CAP_AZ));
                txt = (TextView) view.findViewById(R.id.pd_raw_th_cap_1);
                txt.setText(getString(R.string.CAP_ORIGINHEIGHT));
                txt = (TextView) view.findViewById(R.id.pd_raw_th_cap_2);
                txt.setText(getString(R.string.CAP_FEATUREHT));
                break;
            // These methods show one shot per record, so every shot 2 row and caption is hidden
            // and only column 1 is filled. The flip button stays visible only for stRadialAZ.
            case stRadialAE:
            case stRadialAZ:
            case stVolumeAE:
            case stVolumeAZ:
            case stRadialTP:
            case stVolumeTP:
                //hide flip icon (except Radial AZ), shot2 cp line, side line, shot2 hd row, shot2 angle row, shot2 inc row, shot2 sd row, shot2 instht row, shot2 th row
                view.findViewById(R.id.btn_pd_raw_flip).setVisibility(Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialAZ ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.pd_shot2_cp).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_orientation_row).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_hd_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_hd_2).setVisibility(View.GONE);
                // The two AZ methods caption the angle as an azimuth; the AE and TP methods use
                // the generic angle caption.
                txt = (TextView) view.findViewById(R.id.pd_raw_angle_cap_1);
                txt.setText(getString(Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialAZ || Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stVolumeAZ ? R.string.CAP_AZ : R.string.CAP_ANG));
                view.findViewById(R.id.pd_raw_angle_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_angle_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_inc_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_inc_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_sd_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_sd_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_ih_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_ih_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_th_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_th_2).setVisibility(View.GONE);
                break;
            // Range-range keeps both shot columns, but only shot 1 shows a target height,
            // captioned as the CP1 target height.
            case stRangeRange:
                txt = (TextView) view.findViewById(R.id.pd_raw_angle_cap_1);
                txt.setText(getString(R.string.CAP_AZ));
                txt = (TextView) view.findViewById(R.id.pd_raw_angle_cap_2);
                txt.setText(getString(R.string.CAP_AZ));
                txt = (TextView) view.findViewById(R.id.pd_raw_th_cap_1);
                txt.setText(getString(R.string.CAP_CP1TH));
                view.findViewById(R.id.pd_raw_th_cap_2).setVisibility(View.GONE);
                view.findViewById(R.id.pd_raw_th_2).setVisibility(View.GONE);
                break;
        }

        // All ten buttons go to onClick, which dispatches by view id.
        view.findViewById(R.id.btn_pd_raw_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_reshoot).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_down).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_downall).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_edit).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_edit_point_series).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_flip).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_goto).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_last).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_raw_up).setOnClickListener(this);

        txtPTnum = (VEditText) view.findViewById(R.id.pd_raw_gotoptnum);
        txt_note = (TextView) view.findViewById(R.id.pd_raw_note);

        // Set before the first refresh. The edit, series-edit and done handlers clear it again,
        // and so does Cancel in the origin dialog.
        Globals.ModalDialogActive = true;
        pd_raw_refresh();
        txtPTnum.clearFocus();

        return view;
    }

    /**
     * Repaints every field from the record at Globals.PDRecIdx; callers only move the index and
     * then call this method. PDRecIdx must lie between 0 and records.size() - 1 and the view must
     * already be inflated, because the first statement indexes the list and every lookup goes
     * through the view.
     */
    public void pd_raw_refresh() {
        String sPointPrompt;
        TextView tv;
        // Also publishes the selection as Globals.record. The click handlers read ReadOnly, CpNum
        // and the coordinates from it, so they rely on a refresh having run after each index
        // change.
        Globals.record = Globals.records.get(Globals.PDRecIdx);
        sPointPrompt = Globals.context.getString(R.string.TXT_POINT) + ": " + Integer.toString(Globals.record.PointNumber);
        tv = (TextView) view.findViewById(R.id.pd_raw_pointprompt);
        tv.setText(sPointPrompt);

        // In baseline mode shot 1 is labelled as the origin. Other methods show CP1 only after
        // CPRecordPointNumber has converted it into a point number.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
            tv = (TextView) view.findViewById(R.id.pd_shot1_cp);
            tv.setText(getString(R.string.TXT_ORIGIN));
        } else {
            sPointPrompt = getString(R.string.TXT_CPEQUALSSPACE) + " " + Integer.toString(Globals.records.CPRecordPointNumber(Globals.record.CP1));
            tv = (TextView) view.findViewById(R.id.pd_shot1_cp);
            tv.setText(sPointPrompt);
        }

        String mode_string = Globals.record.feature.getModeString();
        String type_string = mode_string + " " + Globals.record.feature.Name;
        // The orientation row appears only for baseline and range-range records with a point
        // number above 0. A range-range record numbered 0 hides it, and so does every record under
        // a radial or volume method.
        if ((Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline || Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) & Globals.record.PointNumber > 0) {
            view.findViewById(R.id.pd_raw_orientation_row).setVisibility(View.VISIBLE);
            tv = (TextView) view.findViewById(R.id.pd_raw_side);
            tv.setText(Globals.record.OrientationString(getActivity()));
        } else {
            view.findViewById(R.id.pd_raw_orientation_row).setVisibility(View.GONE);
        }

        tv = (TextView) view.findViewById(R.id.pd_raw_type);
        tv.setText(type_string);

        tv = (TextView) view.findViewById(R.id.pd_raw_hd_1);
        tv.setText(Utilities.FormatNum(Globals.record.Shot1.HD(), 2));

        SurveyFile.SurveyMethodType survey_method = Globals.cFile.SurveyMethod;
        // For the TP methods the angle cell shows the text from RadialTPAZstring instead of
        // Shot1.AZ. All numeric cells use two decimals through FormatNum.
        if (survey_method == SurveyFile.SurveyMethodType.stRadialTP || survey_method == SurveyFile.SurveyMethodType.stVolumeTP) {
            tv = (TextView) view.findViewById(R.id.pd_raw_angle_1);
            tv.setText(Globals.record.RadialTPAZstring());
        } else {
            tv = (TextView) view.findViewById(R.id.pd_raw_angle_1);
            tv.setText(Utilities.FormatNum(Globals.record.Shot1.AZ, 2));
        }

        tv = (TextView) view.findViewById(R.id.pd_raw_inc_1);
        tv.setText(Utilities.FormatNum(Globals.record.Shot1.INC, 2));

        tv = (TextView) view.findViewById(R.id.pd_raw_sd_1);
        tv.setText(Utilities.FormatNum(Globals.record.Shot1.SD, 2));

        tv = (TextView) view.findViewById(R.id.pd_raw_ih_1);
        tv.setText(Utilities.FormatNum(Globals.record.Shot1.InstHt, 2));

        tv = (TextView) view.findViewById(R.id.pd_raw_th_1);
        tv.setText(Utilities.FormatNum(Globals.record.Shot1.TargetHt, 2));

        // The shot 2 column is filled only for the two-shot methods. For the other methods those
        // rows were hidden in onCreateView and keep the layout's content.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline || Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRangeRange) {
            if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline) {
                tv = (TextView) view.findViewById(R.id.pd_shot2_cp);
                tv.setText(getString(R.string.TXT_FEATURE));
            } else {
                // CP2 is resolved to its control point's point number, as CP1 is above.
                sPointPrompt = getString(R.string.TXT_CPEQUALSSPACE) + " " + Integer.toString(Globals.records.CPRecordPointNumber(Globals.record.getCP2()));
                tv = (TextView) view.findViewById(R.id.pd_shot2_cp);
                tv.setText(sPointPrompt);
            }
            tv = (TextView) view.findViewById(R.id.pd_raw_hd_2);
            tv.setText(Utilities.FormatNum(Globals.record.Shot2.HD(), 2));

            tv = (TextView) view.findViewById(R.id.pd_raw_angle_2);
            tv.setText(Utilities.FormatNum(Globals.record.Shot2.AZ, 2));

            tv = (TextView) view.findViewById(R.id.pd_raw_inc_2);
            tv.setText(Utilities.FormatNum(Globals.record.Shot2.INC, 2));

            tv = (TextView) view.findViewById(R.id.pd_raw_sd_2);
            tv.setText(Utilities.FormatNum(Globals.record.Shot2.SD, 2));

            tv = (TextView) view.findViewById(R.id.pd_raw_ih_2);
            tv.setText(Utilities.FormatNum(Globals.record.Shot2.InstHt, 2));

            tv = (TextView) view.findViewById(R.id.pd_raw_th_2);
            tv.setText(Utilities.FormatNum(Globals.record.Shot2.TargetHt, 2));

            // Writes the same orientation text as above. For point number 0 the row is still
            // hidden, so this text does not appear.
            tv = (TextView) view.findViewById(R.id.pd_raw_side);
            tv.setText(Globals.record.OrientationString(getActivity()));
        }

        // Caption and note share one field, so an empty note still shows the caption followed by a
        // space.
        sPointPrompt = getString(R.string.CAP_NOTE) + " " + Globals.record.Note;
        tv = (TextView) view.findViewById(R.id.pd_raw_note);
        tv.setText(sPointPrompt);
    }

    /**
     * Dispatches by view id; an id not listed does nothing. The host callback then runs after
     * every click, including navigation that did not move. For delete and the origin reshoot it
     * runs as soon as the dialog is shown, before the user answers.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_pd_raw_delete:
                btn_pdraw_delete_click();
                break;
            case R.id.btn_pd_raw_down:
                btn_pdraw_prev_click();
                break;
            case R.id.btn_pd_raw_downall:
                btn_pdraw_first_click();
                break;
            case R.id.btn_pd_raw_edit:
                btn_pdraw_edit_click();
                break;
            case R.id.btn_pd_raw_edit_point_series:
                btn_pdraw_edit_point_series_click();
                break;
            case R.id.btn_pd_raw_flip:
                btn_pd_raw_flip_click();
                break;
            case R.id.btn_pd_raw_goto:
                btn_pdraw_goto_click();
                break;
            case R.id.btn_pd_raw_last:
                btn_pdraw_last_click();
                break;
            case R.id.btn_pd_raw_reshoot:
                btn_pd_raw_reshoot_click();
                break;
            case R.id.btn_pd_raw_up:
                btn_pdraw_next_click();
                break;
        }
        // update controlling activity
        mCallback.onRawPDrecIdxChanged();
    }

    /**
     * Jumps to the point number typed in the go-to field. An invalid entry returns silently. A
     * number above AnticipatedPointNumber(), such as 15 when that returns 12, shows the
     * invalid-number toast. A number that isValidPointNumber rejects shows the deleted-point
     * toast. In each rejected case the field keeps its text.
     */
    public void btn_pdraw_goto_click() {
        if (!txtPTnum.isValid()) return;
        int iPTnum = txtPTnum.getValueAsInt();
        if (iPTnum > Globals.cFile.AnticipatedPointNumber()) {
            Toast.makeText(getActivity(), R.string.ERR_INVALIDPOINTNUMBER, Toast.LENGTH_LONG).show();
            return;
        } else if (!Globals.records.isValidPointNumber(iPTnum)) {
            Toast.makeText(getActivity(), R.string.ERR_POINTDELETED, Toast.LENGTH_LONG).show();
            return;
        }
        // setPDRecIDX receives a point number, not an index. pd_raw_refresh then reads whatever
        // index that call leaves in Globals.PDRecIdx.
        Globals.records.setPDRecIDX(iPTnum);
        pd_raw_refresh();
        // The field is emptied and loses focus only after a successful jump.
        txtPTnum.setText("");
        txtPTnum.clearFocus();
    }

    /**
     * Has no size check, so the records list must not be empty, because pd_raw_refresh indexes it.
     */
    public void btn_pdraw_first_click() {
        Globals.PDRecIdx = 0;
        pd_raw_refresh();
    }

    /**
     * With 5 records this selects index 4, the last one.
     */
    public void btn_pdraw_last_click() {
        Globals.PDRecIdx = Globals.records.size() - 1;
        pd_raw_refresh();
    }

    /**
     * Moves forward only while a later record exists. With 5 records, index 4 stays at 4 and no
     * refresh runs.
     */
    public void btn_pdraw_next_click() {
        if (Globals.PDRecIdx < Globals.records.size() - 1) {
            Globals.PDRecIdx++;
            pd_raw_refresh();
        }
    }

    /**
     * Moves back unless already at index 0, in which case nothing is refreshed.
     */
    public void btn_pdraw_prev_click() {
        if (Globals.PDRecIdx > 0) {
            Globals.PDRecIdx--;
            pd_raw_refresh();
        }
    }

    // launch dialog to edit the Point Description
    public void btn_pdraw_edit_click() {
        // A protected record only gets a toast; no screen opens and the modal flag stays set.
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        Globals.ModalDialogActive = false;
        Intent intent;
        // Volume methods open DialogEditPointVolume and every other method opens DialogClassify.
        // The extra EditingPoint=true goes with the intent, and EditReturnDestination is set again
        // just before startActivity, which restores this screen's value if another screen changed
        // it in the meantime.
        switch (Globals.cFile.SurveyMethod) {
            case stVolumeAE:
            case stVolumeAZ:
            case stVolumeTP:
                intent = new Intent(getActivity(), DialogEditPointVolume.class);
                break;
            default:
                intent = new Intent(getActivity(), DialogClassify.class);
        }
        // FLAG_ACTIVITY_CLEAR_TOP brings forward an existing instance of the target in the task
        // and finishes the activities above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Globals.EditReturnDestination = Globals.EditReturn.cPointDetailRaw;
        intent.putExtra("EditingPoint", true);
        startActivity(intent);
    }

    // launch dialog to edit the Point Series Description
    public void btn_pdraw_edit_point_series_click() {
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        Globals.ModalDialogActive = false;
        Intent intent = null;
        // Uses the same guard, flags and extra as the point edit, but picks a series screen. The
        // five baseline, radial and range-range methods open Dialog_Edit_Pt_Series, and the three
        // volume methods open Dialog_Edit_Pt_Series_Volume.
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
            case stRadialAE:
            case stRadialAZ:
            case stRadialTP:
            case stRangeRange:
                intent = new Intent(getActivity(), Dialog_Edit_Pt_Series.class);
                break;
            case stVolumeAE:
            case stVolumeAZ:
            case stVolumeTP:
                intent = new Intent(getActivity(), Dialog_Edit_Pt_Series_Volume.class);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Globals.EditReturnDestination = Globals.EditReturn.cPointDetailRaw;
        intent.putExtra("EditingPoint", true);
        startActivity(intent);
    }

    /**
     * Deletes the current record after confirmation. A protected record is refused with a toast.
     * Otherwise blDelRec decides whether this index may be deleted at all, and a refused index
     * does nothing and shows no message.
     */
    public void btn_pdraw_delete_click() {
        String sMessage;
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        boolean blDelRec = true;
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                // Baseline keeps index 0. With 6 records, indices 1 to 5 can be deleted.
                if (Globals.PDRecIdx >= 1 & Globals.PDRecIdx < Globals.records.size()) {
                    blDelRec = true;
                } else {
                    blDelRec = false;
                }
                break;
            case stRadialAE:
            case stRadialAZ:
            case stVolumeAE:
            case stVolumeAZ:
            case stRadialTP:
            case stVolumeTP:
                // The radial, volume and TP methods apply the same rule as baseline: index 0 is
                // kept.
                if (Globals.PDRecIdx >= 1 & Globals.PDRecIdx < Globals.records.size()) {
                    blDelRec = true;
                } else {
                    blDelRec = false;
                }
                break;
            case stRangeRange:
                // Range-range keeps indices 0 and 1, so only index 2 or later can be deleted.
                if (Globals.PDRecIdx >= 2 & Globals.PDRecIdx < Globals.records.size()) {
                    blDelRec = true;
                    // Only points before the last record get the scan; the last record has no
                    // later references to check. Any later
                    // record whose CP1 or CP2 matches this CpNum blocks the delete.
                    if (Globals.records.get(Globals.PDRecIdx).CpNum > 0 & Globals.PDRecIdx < Globals.records.size() - 1) {  // don't Delete the CP if it is used later
                        // Example: if index 3 has CpNum 2 and the record at index 5 has CP2 equal
                        // to 2, the loop stops at index 5 and shows the toast, and no dialog
                        // opens.
                        for (int zI = Globals.PDRecIdx + 1; zI < Globals.records.size(); zI++) {
                            if (Globals.records.get(zI).CP1 == Globals.records.get(Globals.PDRecIdx).CpNum || Globals.records.get(zI).getCP2() == Globals.records.get(Globals.PDRecIdx).CpNum) {
                                Toast.makeText(getActivity(), R.string.ERR_CANNOTDELETEPOINTUSEDASCP, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                } else {
                    blDelRec = false;
                }
                break;
        }
        if (blDelRec) {
            // A record with CpNum 0 gets the plain prompt naming its point number. A control
            // point, with CpNum above 0, gets the control-point prompt instead.
            if (Globals.PDRecIdx == Globals.records.size() | Globals.record.CpNum == 0) {
                sMessage = getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);
            } else {
                sMessage = getString(R.string.QRY_DELETECONTROLPOINT);
            }

            // The prompt layout is inflated without a parent because the AlertDialog becomes its
            // container through setView.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dv1 = inflater.inflate(R.layout.dialog_confirm_yes_no, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dv1);
            TextView txtConfirmPrompt = (TextView) dv1.findViewById(R.id.txtConfirmPrompt);
            // Both builder listeners are empty. Cancel just lets the dialog close, and OK's
            // listener is there only so the positive button gets created; its real handler is
            // attached after show.
            builder
                    .setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .setPositiveButton(R.string.BTN_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            // onShow styles both buttons in Globals.LTIred at 20sp, once the buttons exist.
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                }
            });
            alert.show();
            // The prompt is set after show. The TextView reference stays valid because it belongs
            // to the view passed to setView.
            txtConfirmPrompt.setText(sMessage);

            // getButton returns null before show, so the positive button's listener is replaced
            // here. Replacing it skips the dialog's automatic dismiss, which is why the handler
            // calls dismiss itself.
            Button btnOK = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    // Picks the delete routine by survey method: bl_ for baseline, rr_ for
                    // range-range, and rae_ for all six radial, volume and TP methods.
                    switch (Globals.cFile.SurveyMethod) {
                        case stBaseline:
                            SurveyFile.bl_delete_point_by_pdrecidx();
                            break;
                        case stRadialAE:
                        case stRadialAZ:
                            SurveyFile.rae_delete_point_by_pdrecidx();
                            break;
                        case stVolumeAE:
                        case stVolumeAZ:
                        case stRadialTP:
                        case stVolumeTP:
                            SurveyFile.rae_delete_point_by_pdrecidx();
                            break;
                        case stRangeRange:
                            SurveyFile.rr_delete_point_by_pdrecidx();
                            break;
                    }
                    // Repaints from whatever record PDRecIdx selects after the delete. The host
                    // callback is not called again here.
                    pd_raw_refresh();
                }
            });
            //Delete Dialog End
        }
    }

    /**
     * Swaps the current record's orientation between Back and Fore, or between Left and Right; any
     * other value is left as it is. stRadialAE returns without a change even when the record is
     * not protected.
     */
    public void btn_pd_raw_flip_click() {
        Record record;
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), R.string.ERR_POINTISPROTECTED, Toast.LENGTH_LONG).show();
            return;
        }

        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialAE) {
            return;
        }

        record = Globals.records.get(Globals.PDRecIdx);
        switch (record.Orientation) {
            case Back:
                record.Orientation = Record.OrientationType.Fore;
                break;
            case Fore:
                record.Orientation = Record.OrientationType.Back;
                break;
            case Left:
                record.Orientation = Record.OrientationType.Right;
                break;
            case Right:
                record.Orientation = Record.OrientationType.Left;
                break;
        }
        // The point's coordinates are recomputed after the flip. Only a control point triggers a
        // full recalculation, since other records may depend on it; the file is written for every flip.
        record.CalcXYZ();
        if (record.CpNum > 0) {
            Globals.records.Recalculate();
        }
        SurveyFile.WriteFile();
        pd_raw_refresh();
    }

    /**
     * Reshoot has three outcomes. Resection files silently refuse indices 0 to 2. The stRadialTP
     * record at index 0 opens a dialog that edits its X, Y and Z directly. Any other record sets
     * LaserData.Reshoot and leaves through btn_pd_raw_done_click.
     */
    public void btn_pd_raw_reshoot_click() {
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), R.string.ERR_POINTISPROTECTED, Toast.LENGTH_LONG).show();
            return;
        }
        // with resection, the first three records cannot be reshot
        if (Globals.cFile.Resection && Globals.PDRecIdx < 3) {
            return;
        }

        // For valid indices, PDRecIdx <= 0 matches only index 0. The dialog starts from the
        // record's current coordinates.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialTP && Globals.PDRecIdx <= 0) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dv1 = inflater.inflate(R.layout.dialog_reshoot_origin, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final VEditText txtX = (VEditText) dv1.findViewById(R.id.txtX);
            txtX.setValueAsDouble(Globals.record.X);
            final VEditText txtY = (VEditText) dv1.findViewById(R.id.txtY);
            txtY.setValueAsDouble(Globals.record.Y);
            final VEditText txtZ = (VEditText) dv1.findViewById(R.id.txtZ);
            txtZ.setValueAsDouble(Globals.record.Z);
            // Runs both when the field gains focus and when it loses it, since hasFocus is not
            // read, and toggleSoftInput flips the keyboard each time.
            txtX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });

            builder.setView(dv1);
            builder
                    .setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL,
                            new DialogInterface.OnClickListener() {
                                // Cancel hides the keyboard, clears the modal flag and sets
                                // ShotProc to cRTPvolume; the coordinates stay as they were.
                                public void onClick(DialogInterface dialog, int id) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    Globals.ModalDialogActive = false;
                                    Globals.ShotProc = Globals.ShotProcNum.cRTPvolume;
                                }
                            })
                    .setPositiveButton(R.string.BTN_OK,
                            new DialogInterface.OnClickListener() {
                                // This handler is empty: OK's real behaviour is attached to the
                                // button after show, so invalid input can keep the dialog open.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                }
            });
            alert.show();
            Button btnOK = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All three fields must be valid. If any one is not, nothing is saved and the
                    // dialog stays open; for example, a blank Z also leaves the new X and Y
                    // unsaved.
                    if (txtX.isValid() && txtY.isValid() && txtZ.isValid()) {
                        Globals.record.X = txtX.getValueAsDouble();
                        Globals.record.Y = txtY.getValueAsDouble();
                        Globals.record.Z = txtZ.getValueAsDouble();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        // Recalculate runs before the refresh so the repainted values come from
                        // the recalculated records. The file is saved next, and the final cast
                        // requires the host activity to be DialogPointDetail.
                        Globals.records.Recalculate();
                        alert.dismiss();
                        pd_raw_refresh();
                        SurveyFile.WriteFile();
                        ((DialogPointDetail) getActivity()).onRawPDrecIdxChanged();
                    }
                }
            });
            return;
        }

        //All OK.  Shoot remote point
        LaserData.Reshoot = true;
        // The Reshoot flag set just above travels through shared state, because the return intent
        // carries no extra.
        btn_pd_raw_done_click();
    }

    /**
     * Returns the intent built by Utilities.getReturnIntent for the host activity; the done path
     * uses it as its target.
     */
    public Intent getSupportParentActivityIntent() {
        return Utilities.getReturnIntent(getActivity());
    }

    /**
     * Leaves the detail screen: it clears the modal flag, then starts the return intent with
     * CLEAR_TOP, so an existing instance of the target in the task comes forward and the
     * activities above it are finished.
     */
    public void btn_pd_raw_done_click() {
        Globals.ModalDialogActive = false;
        Intent intent = getSupportParentActivityIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
