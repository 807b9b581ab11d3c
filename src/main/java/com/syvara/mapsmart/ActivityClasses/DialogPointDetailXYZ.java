/*
 * Displays one survey record at a time and offers navigation, delete, edit, orientation flip and
 * reshoot actions on it. The current position lives in the shared Globals.PDRecIdx. pd_xyz_refresh
 * copies the record at that index into Globals.record and redraws the fields, so every handler
 * that moves the index calls it before Globals.record is read again. onClick routes each button to
 * its handler and then always notifies the host through OnXyzPDrecIdxChangedListener.
 * Globals.ModalDialogActive is set while this screen is built and cleared when it hands off to
 * another activity or when the origin reshoot is cancelled.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogPointDetailXYZ extends Fragment implements View.OnClickListener {

    private View view;
    private Context context;
    /**
     * Host activity, cast in onAttach; its onXyzPDrecIdxChanged runs after every button press on
     * this screen.
     */
    OnXyzPDrecIdxChangedListener mCallback;
    private VEditText txtPTnum;
    private TextView txt_altitude, txt_latitude, txt_longitude, txt_x, txt_y, txt_z, txt_note, txt_gps_x, txt_gps_y, txt_gps_z;
    private LinearLayout layoutXYZ, layoutGPS;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the application context is kept here; the activity itself is reached through
        // mCallback and getActivity().
        context = activity.getApplicationContext();

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnXyzPDrecIdxChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnXyzPDrecIdxChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.dialog_pd_xyz, container, false);
        Utilities.set_icon_images(view);

        // Marks this screen as the edit return destination before any button can start the edit
        // activity; the edit handler sets it again.
        Globals.EditReturnDestination = Globals.EditReturn.cPointDetailXYZ;

        // Radial AE and AZ files hide the flip button, and the flip handler repeats the same
        // check, so both agree.
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialAE || Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialAZ) {
            view.findViewById(R.id.btn_pd_xyz_flip).setVisibility(View.GONE);
        }

        txtPTnum = (VEditText) view.findViewById(R.id.pd_xyz_goto);
        layoutGPS = (LinearLayout) view.findViewById(R.id.pd_xyz_gps_layout);
        layoutXYZ = (LinearLayout) view.findViewById(R.id.pd_xyz_linearxyz);
        txt_altitude = (TextView) view.findViewById(R.id.pd_xyz_altitude);
        txt_latitude = (TextView) view.findViewById(R.id.pd_xyz_latitude);
        txt_longitude = (TextView) view.findViewById(R.id.pd_xyz_longitude);
        txt_x = (TextView) view.findViewById(R.id.pd_xyz_x);
        txt_y = (TextView) view.findViewById(R.id.pd_xyz_y);
        txt_z = (TextView) view.findViewById(R.id.pd_xyz_z);
        txt_gps_x = (TextView) view.findViewById(R.id.pd_xyz_xgps);
        txt_gps_y = (TextView) view.findViewById(R.id.pd_xyz_ygps);
        txt_gps_z = (TextView) view.findViewById(R.id.pd_xyz_zgps);
        txt_note = (TextView) view.findViewById(R.id.pd_xyz_note);

        view.findViewById(R.id.btn_pd_xyz_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_reshoot).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_down).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_downall).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_edit).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_flip).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_goto).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_last).setOnClickListener(this);
        view.findViewById(R.id.btn_pd_xyz_up).setOnClickListener(this);

        // Exactly one of the XYZ and GPS layouts is visible, chosen by the file's GPS flag.
        Globals.ModalDialogActive = true;
        layoutXYZ.setVisibility(Globals.cFile.GPS ? View.GONE : View.VISIBLE);
        layoutGPS.setVisibility(Globals.cFile.GPS ? View.VISIBLE : View.GONE);
        // Requires Globals.PDRecIdx to already be a valid index into Globals.records when the view
        // is created.
        pd_xyz_refresh();
        return view;
    }

    /**
     * Runs one handler per button id. The host callback at the end runs even when a handler
     * returned early on a failed check or a protected point, so the host is notified after every
     * click.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pd_xyz_delete:
                btn_pd_xyz_delete_click();
                break;
            case R.id.btn_pd_xyz_down:
                btn_pdxyz_prev_click();
                break;
            case R.id.btn_pd_xyz_downall:
                btn_pdxyz_first_click();
                break;
            case R.id.btn_pd_xyz_edit:
                btn_pd_xyz_edit_click();
                break;
            case R.id.btn_pd_xyz_flip:
                btn_pdxyz_flip_click();
                break;
            case R.id.btn_pd_xyz_goto:
                btn_pdxyz_goto_click();
                break;
            case R.id.btn_pd_xyz_last:
                btn_pdxyz_last_click();
                break;
            case R.id.btn_pd_xyz_reshoot:
                btn_pd_xyz_reshoot_click();
                break;
            case R.id.btn_pd_xyz_up:
                btn_pdxyz_next_click();
                break;
        }

        mCallback.onXyzPDrecIdxChanged();
    }

    public void pd_xyz_refresh() {
        // Globals.record is shared state: it is reloaded here from the index, and the delete,
        // edit, flip and reshoot handlers read it.
        Globals.record = Globals.records.get(Globals.PDRecIdx);
        String s = Globals.context.getString(R.string.TXT_POINT) + " " + Integer.toString(Globals.record.PointNumber);
        TextView textView = (TextView) view.findViewById(R.id.pd_xyz_pointprompt);
        textView.setText(s);
        // GPS files fill the GPS layout, adding altitude plus latitude and longitude converted by
        // Utilities.toDMSstring, each padded by padLeftOfDecimal with width 6; other files fill
        // only X, Y and Z.
        if (Globals.cFile.GPS) {
            txt_gps_x.setText(Utilities.FormatNum(Globals.record.X, 2));
            txt_gps_y.setText(Utilities.FormatNum(Globals.record.Y, 2));
            txt_gps_z.setText(Utilities.FormatNum(Globals.record.Z, 2));
            txt_altitude.setText(Utilities.padLeftOfDecimal(Utilities.FormatNum(Globals.record.getAltitude()), 6));
            txt_latitude.setText(Utilities.padLeftOfDecimal(Utilities.toDMSstring(Globals.record.Latitude), 6));
            txt_longitude.setText(Utilities.padLeftOfDecimal(Utilities.toDMSstring(Globals.record.Longitude), 6));
        } else {
            txt_x.setText(Utilities.FormatNum(Globals.record.X, 2));
            txt_y.setText(Utilities.FormatNum(Globals.record.Y, 2));
            txt_z.setText(Utilities.FormatNum(Globals.record.Z, 2));
        }
        txt_note.setText(Globals.record.Note);

        View imageView = view.findViewById(R.id.pd_xyz_map_img);
        // Invalidating forces the map image to redraw after the record changes.
        imageView.invalidate();
    }

    /**
     * Looks a point up by its number, not its index. An invalid entry returns silently, while a
     * number above AnticipatedPointNumber and a number no longer present each show their own
     * message; in all three cases the typed text stays. On success the index is set from the point
     * number, the view refreshed and the field cleared.
     */
    public void btn_pdxyz_goto_click() {
        if (!txtPTnum.isValid()) return;
        int i = txtPTnum.getValueAsInt();
        if (i > Globals.cFile.AnticipatedPointNumber()) {
            Toast.makeText(getActivity(), R.string.ERR_INVALIDPOINTNUMBER, Toast.LENGTH_LONG).show();
            return;
        }

        if (!Globals.records.isValidPointNumber(i)) {
            Toast.makeText(getActivity(), R.string.ERR_POINTDELETED, Toast.LENGTH_LONG).show();
            return;
        }
        Globals.records.setPDRecIDX(i);
        pd_xyz_refresh();
        txtPTnum.setText("");
        txtPTnum.clearFocus();
    }

    public void btn_pdxyz_first_click() {
        Globals.PDRecIdx = 0;
        pd_xyz_refresh();
    }

    public void btn_pdxyz_last_click() {
        Globals.PDRecIdx = Globals.records.size() - 1;
        pd_xyz_refresh();
    }

    public void btn_pdxyz_next_click() {
        // Navigation stops at the ends instead of wrapping: with 4 records and index 3, next does
        // nothing, and with index 0, prev does nothing.
        if (Globals.PDRecIdx < Globals.records.size() - 1) {
            Globals.PDRecIdx++;
            pd_xyz_refresh();
        }
    }

    public void btn_pdxyz_prev_click() {
        if (Globals.PDRecIdx > 0) {
            Globals.PDRecIdx--;
            pd_xyz_refresh();
        }
    }

    /**
     * Checks protection, then a lower bound on the index that depends on the survey method, then
     * asks for confirmation; the record is removed only when OK is pressed.
     */
    public void btn_pd_xyz_delete_click() {
        int i = 0;
        boolean bool = false;
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), this.getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        switch (Globals.cFile.SurveyMethod) {
            case stBaseline:
                // Baseline files keep their first two records: index 0 or 1 returns without a
                // message, as does an index past the end.
                if (Globals.PDRecIdx < 2 || Globals.PDRecIdx >= Globals.records.size()) return;
                break;
            case stRadialAE:
            case stRadialAZ:
            case stRadialTP:
            case stVolumeAE:
            case stVolumeTP:
            case stVolumeAZ:
                // Radial and volume files protect only the first record.
                if (Globals.PDRecIdx < 1 || Globals.PDRecIdx >= Globals.records.size())
                    return;
                break;
            case stRangeRange:
                // Range-range files also protect the first two records. Beyond that, a control
                // point is refused while a later record names it: deleting the record with CpNum 3
                // fails if any later record has CP1 or getCP2() equal to 3.
                if (Globals.PDRecIdx < 2 || Globals.PDRecIdx >= Globals.records.size()) return;
                // The CP check only runs when the point is not the last record.
                if (Globals.records.get(Globals.PDRecIdx).CpNum > 0 && Globals.PDRecIdx < (Globals.records.size() - 1))  //Valid CP  //can't be the last point
                {
                    for (i = Globals.PDRecIdx + 1; i < Globals.records.size(); i++)  //See if CPnum is CP1 or CP2 in any later point
                    {
                        if (Globals.records.get(i).CP1 == Globals.records.get(Globals.PDRecIdx).CpNum
                                || Globals.records.get(i).getCP2() == Globals.records.get(Globals.PDRecIdx).CpNum) {
                            Toast.makeText(getActivity(), R.string.ERR_CANNOTDELETEPOINTUSEDASCP, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                break;

        }
        String str = " ";
        // A CpNum of 0 selects the prompt that names the point; a control point otherwise gets the
        // control-point prompt.
        bool = Globals.record.CpNum == 0 | Globals.PDRecIdx == Globals.records.size();
        str = bool ? this.getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + this.getString(R.string.QRY_QUESTIONMARK) : this.getString(R.string.QRY_DELETECONTROLPOINT);

        // This local view shadows the fragment's field and is only the body of the confirmation
        // dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_yes_no, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final TextView txtConfirmPrompt = (TextView) view.findViewById(R.id.txtConfirmPrompt);
        // The empty OK listener only makes the button exist; its real handler is attached after
        // show(), when getButton can return it.
        builder.setCancelable(true)
                .setNegativeButton(R.string.BTN_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                            }
                        })
                .setPositiveButton(R.string.BTN_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                            }

                        });

        final AlertDialog alert = builder.create();
        // Button styling waits for onShow, because the dialog's buttons are not available before
        // it is shown.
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

        txtConfirmPrompt.setText(str);

        // Replacing the OK handler also drops the default dismiss, so it dismisses explicitly,
        // deletes through the routine for the file's survey method, then refreshes from
        // Globals.PDRecIdx.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                alert.dismiss();
                switch (Globals.cFile.SurveyMethod) {
                    case stBaseline:
                        SurveyFile.bl_delete_point_by_pdrecidx();
                        break;
                    case stRadialTP:
                    case stRadialAE:
                    case stVolumeTP:
                    case stVolumeAE:
                    case stRadialAZ:
                    case stVolumeAZ:
                        SurveyFile.rae_delete_point_by_pdrecidx();
                        break;
                    case stRangeRange:
                        SurveyFile.rr_delete_point_by_pdrecidx();
                        break;
                }
                pd_xyz_refresh();
            }
        });
    }

    /**
     * Protected points cannot be edited. Volume methods open DialogEditPointVolume and every other
     * method opens DialogClassify, with EditingPoint set to true; the modal flag is cleared before
     * leaving.
     */
    public void btn_pd_xyz_edit_click() {
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), this.getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
            return;
        }
        Globals.ModalDialogActive = false;
        Intent intent;
        switch (Globals.cFile.SurveyMethod) {
            case stVolumeTP:
            case stVolumeAE:
            case stVolumeAZ:
                intent = new Intent(getActivity(), DialogEditPointVolume.class);
                break;
            default:
                intent = new Intent(getActivity(), DialogClassify.class);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Globals.EditReturnDestination = Globals.EditReturn.cPointDetailXYZ;
        intent.putExtra("EditingPoint", true);
        startActivity(intent);
    }

    public void btn_pdxyz_flip_click() {
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), R.string.ERR_POINTISPROTECTED, Toast.LENGTH_LONG).show();
            return;
        }
        // Radial AE/AZ points cannot be flipped
        if (Globals.cFile.SurveyMethod != SurveyFile.SurveyMethodType.stRadialAE && Globals.cFile.SurveyMethod != SurveyFile.SurveyMethodType.stRadialAZ) {
            Record rec = Globals.records.get(Globals.PDRecIdx);

            // Swaps Fore with Back and Left with Right; any other orientation stays as it is, but
            // the record is still recalculated and the file still written.
            switch (rec.Orientation) {
                case Back:
                    rec.Orientation = Record.OrientationType.Fore;
                    break;
                case Fore:
                    rec.Orientation = Record.OrientationType.Back;
                    break;
                case Left:
                    rec.Orientation = Record.OrientationType.Right;
                    break;
                case Right:
                    rec.Orientation = Record.OrientationType.Left;
                    break;
            }
            rec.CalcXYZ();
            // Only control points change other records, so only they force a full recalculation.
            // The file is written for every flip.
            if (rec.CpNum > 0) {
                Globals.records.Recalculate();
            }
            SurveyFile.WriteFile();
            pd_xyz_refresh();
        }
    }

    /**
     * For any record past the first, sets LaserData.Reshoot and returns to the parent screen. The
     * first record is instead re-entered by hand in a dialog prefilled with its X, Y and Z.
     */
    public void btn_pd_xyz_reshoot_click() {
        if (Globals.record.ReadOnly) {
            Toast.makeText(getActivity(), R.string.ERR_POINTISPROTECTED, Toast.LENGTH_LONG).show();
            return;
        }
        if (Globals.PDRecIdx > 0) {
            LaserData.Reshoot = true;
            btn_pd_xyz_done_click();
        } else {
            View dialogView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_reshoot_origin, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final VEditText txtX = (VEditText) dialogView.findViewById(R.id.txtX);
            txtX.setValueAsDouble(Globals.record.X);
            final VEditText txtY = (VEditText) dialogView.findViewById(R.id.txtY);
            txtY.setValueAsDouble(Globals.record.Y);
            final VEditText txtZ = (VEditText) dialogView.findViewById(R.id.txtZ);
            txtZ.setValueAsDouble(Globals.record.Z);

            // Toggles the soft keyboard on every focus change of the X field, on gaining and on
            // losing focus alike, because hasFocus is not checked.
            txtX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
            builder.setView(dialogView);
            builder.setCancelable(true).setNegativeButton(R.string.BTN_CANCEL,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            // Cancelling clears the modal flag and sets ShotProc to cRTP.
                            Globals.ModalDialogActive = false;
                            Globals.ShotProc = Globals.ShotProcNum.cRTP;
                        }
                    })
                    .setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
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
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {  //Override default listener so dialog can remain open if validation fails

                @Override
                public void onClick(View v) {
                    // All three fields must pass validation; if any fails, nothing is stored and
                    // the dialog stays open.
                    boolean ok_to_go = true;ok_to_go = ok_to_go && txtX.isValid();
                    ok_to_go = ok_to_go && txtY.isValid();
                    ok_to_go = ok_to_go && txtZ.isValid();
                    if (ok_to_go) {
                        // Records are recalculated before the refresh and the file write, so both
                        // show the recalculated values. The host is then notified by a direct cast
                        // to DialogPointDetail, which throws ClassCastException for any other
                        // host.
                        Globals.record.X = txtX.getValueAsDouble();
                        Globals.record.Y = txtY.getValueAsDouble();
                        Globals.record.Z = txtZ.getValueAsDouble();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        Globals.records.Recalculate();
                        alert.dismiss();
                        pd_xyz_refresh();
                        SurveyFile.WriteFile();
                        ((DialogPointDetail)getActivity()).onXyzPDrecIdxChanged();

                    }
                }
            });
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this with a ClassCastException that
     * names the interface.
     */
    public interface OnXyzPDrecIdxChangedListener {
        void onXyzPDrecIdxChanged();
    }

    /**
     * btn_pd_xyz_done_click uses this intent to leave the screen.
     */
    public Intent getSupportParentActivityIntent() {
        return Utilities.getReturnIntent(getActivity());
    }

    /**
     * Clears the modal flag before starting the return intent with NEW_TASK and CLEAR_TOP.
     */
    public void btn_pd_xyz_done_click() {
        Globals.ModalDialogActive = false;
        Intent intent = getSupportParentActivityIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
