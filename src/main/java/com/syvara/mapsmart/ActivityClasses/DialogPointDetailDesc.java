package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Attribute;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.io.File;

/**
 * Fragment that shows one survey point's description, its attributes and its saved pictures, and
 * lets the user move through the points, edit, delete or reshoot them. It works on the shared
 * state in Globals: Globals.PDRecIdx selects the point, and Globals.record mirrors it after each
 * refresh.
 */
public class DialogPointDetailDesc extends Fragment implements
		View.OnClickListener {

	public Boolean bVolumeSurvey;
	private TableLayout pdAttributeTable;
	private int iFixedRowCount;
	private LayoutInflater layoutInflater;

	private VEditText txtPTnum;
	private TextView txt_note;
	private TextView lblPicturesCaption;
	private ListView listViewPictureFiles;
	private ViewGroup viewGroup;
	private View view;

	private Context context;

	OnDescPDrecIdxChangedListener mCallback; // most recent Activity to attach

	public interface OnDescPDrecIdxChangedListener {
		public void onDescPDrecIdxChanged();
	}

	/*************************************** 
	 Event triggered by the most recently used activity, 
	 ensuring that it has implemented the callback interface
	***************************************/ 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept because the picture list adapter is built from it in
		// pd_desc_refresh.
		context = activity.getApplicationContext();
		try {
			// The host activity must implement the callback, because onClick reports every button
			// press to it.
			mCallback = (OnDescPDrecIdxChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDescPDrecIdxChangedListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater layoutInflater,
			final ViewGroup viewGroup, Bundle savedInstanceState) {

		this.viewGroup = viewGroup;
		view = layoutInflater.inflate(R.layout.dialog_pd_description,
				viewGroup, false);
		
		Utilities.set_icon_images(view);

		this.layoutInflater = layoutInflater;

		// Edit screens launched from here read this value to know where to return after accept or
		// cancel.
		Globals.EditReturnDestination = Globals.EditReturn.cPointDetailDescription;

		view.findViewById(R.id.btn_pd_desc_delete).setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_reshoot)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_down).setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_downall).setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_edit).setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_edit_point_series)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_goto).setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_last).setOnClickListener(this);
		view.findViewById(R.id.btn_pd_desc_up).setOnClickListener(this);

		txtPTnum = (VEditText) view.findViewById(R.id.pd_desc_gotoptnum);
		txt_note = (TextView) view.findViewById(R.id.pd_desc_note);
		pdAttributeTable = (TableLayout) view
				.findViewById(R.id.pdAttributeTable);
		// This counts the rows defined in the layout before any attribute rows are added.
		// pd_desc_refresh removes only the rows past this count, so it must be read here, before
		// the first refresh. For example, with 6 layout rows and 3 attributes, the next refresh
		// removes the 3 rows starting at index 6.
		iFixedRowCount = pdAttributeTable.getChildCount();

		lblPicturesCaption = (TextView)view.findViewById(R.id.saved_pictures_cap);
		listViewPictureFiles = (ListView)view.findViewById(R.id.MSpicturefiles);

		listViewPictureFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// The names are fetched again at click time. The position lines up with the
				// adapter only because both come from the same getPointPictureNames call for the
				// current file and point.
				String targetFileName = Utilities.getPointPictureNames(Globals.cFile.Name, Globals.record.PointNumber)[position];
				// Only names ending in "jpg" open the viewer; other entries ignore the long press.
				if (targetFileName.endsWith("jpg")) {
					show_picture_dialog(targetFileName);
				}
				return false;
			}


		});

		// This stays true while the fragment is showing. It is set back to false whenever this
		// screen hands off to another activity: edit, series edit, or done.
		Globals.ModalDialogActive = true;
		pd_desc_refresh();
		txtPTnum.clearFocus();
		return view;
	}

	public void pd_desc_refresh() {

		// All navigation changes Globals.PDRecIdx and then calls this method, so this line is the
		// only place Globals.record follows the index.
		Globals.record = Globals.records.get(Globals.PDRecIdx); // set current

		// bVolumeSurvey is a boxed Boolean. It must be assigned before the view is created,
		// because unboxing a null here throws a NullPointerException.
		if (bVolumeSurvey) {
			// don't show the rows that don't apply with volumetric surveys
			view.findViewById(R.id.tr_desc_feature_row).setVisibility(View.GONE);
			view.findViewById(R.id.tr_desc_feature_name_row).setVisibility(View.GONE);
			view.findViewById(R.id.tr_desc_category_row).setVisibility(View.GONE);
			view.findViewById(R.id.tr_desc_subcategory_row).setVisibility(View.GONE);
		}

		// *******
        // apply some or all of the values from the selected item to the individual fields
		String strCapPoint = Globals.context.getString(R.string.TXT_POINT) + ": "
				+ Integer.toString(Globals.record.PointNumber);
		((TextView) view.findViewById(R.id.pd_desc_pointprompt)).setText(strCapPoint);
		((TextView) view.findViewById(R.id.pd_desc_type)).setText(Globals.record.feature.getModeString());
		((TextView) view.findViewById(R.id.pd_desc_featurename)).setText(Globals.record.feature.Name);
		((TextView) view.findViewById(R.id.pd_desc_category)).setText(Globals.record.Category);
		((TextView) view.findViewById(R.id.pd_desc_subcategory)).setText(Globals.record.SubCategory);

		String capnote = getString(R.string.CAP_NOTE) + " "
				+ Globals.record.Note;
		((TextView) view.findViewById(R.id.pd_desc_note)).setText(capnote);

		// **********add table rows
		// first, remove the rows that are already there
		int current_rows = pdAttributeTable.getChildCount();
		// Clearing the old attribute rows first stops repeated refreshes from piling up duplicate
		// rows.
		if (current_rows > iFixedRowCount) {
			pdAttributeTable.removeViews(iFixedRowCount, current_rows
					- iFixedRowCount);
		}

        // run through the attributes, inserting a row for each
        if (Globals.record.Attributes.size() > 0) {
            for (Attribute attrib : Globals.record.Attributes) {
                TableRow tr1 = new TableRow(view.getContext());
                layoutInflater.inflate(R.layout.dialog_pd_attribute_row, tr1);
                ((TextView) tr1.findViewById(R.id.attribute_caption)).setText(attrib.Name + ":");
                ((TextView) tr1.findViewById(R.id.attribute_value)).setText(Utilities.FormatNum(attrib.getDoubleValue()));
                pdAttributeTable.addView(tr1);
            }
        }

		// make sure the ListView exists as visible or invisible
		String[] pointFileNames = Utilities.getPointPictureNames(Globals.cFile.Name, Globals.record.PointNumber);
		// With no pictures, the caption and list are hidden instead of showing an empty list.
		if (pointFileNames.length > 0) {

			//  set the ArrayAdapter on the ListView
			ArrayAdapter<String> files = new ArrayAdapter<String>(context, R.layout.file_list_item, android.R.id.text1, pointFileNames);
			listViewPictureFiles.setAdapter(files);
			listViewPictureFiles.invalidate();

			// turn on the caption and the listview
			lblPicturesCaption.setVisibility(View.VISIBLE);
			listViewPictureFiles.setVisibility(View.VISIBLE);

		}
		else {

			// turn off the caption and the listview
			lblPicturesCaption.setVisibility(View.GONE);
			listViewPictureFiles.setVisibility(View.GONE);

		}

	} // pd_desc_refresh()
	// ---------------------------------------------------------------

	public void show_picture_dialog(String targetFileName) {

		// The picture dialog reuses the container passed to onCreateView only as the inflation
		// parent, and it is not attached to it.
		View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_picture_view, viewGroup, false);

		AlertDialog.Builder pictureAlert = new AlertDialog.Builder(getActivity());
		pictureAlert.setView(promptView);
		final TextView txtCaption = (TextView) promptView.findViewById(R.id.lblPictureFileName);
		final ImageView iv = (ImageView) promptView.findViewById(R.id.ivPicture);

		// setup a dialog window
		pictureAlert
				.setCancelable(false)
				.setNegativeButton(
						R.string.BTN_DELETE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//nothing here - waiting for override below
							}
						})
				.setPositiveButton(
						R.string.BTN_DONE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//nothing here - waiting for override below
							}
						});
		// The button listeners given to the builder are empty placeholders. The real handlers are
		// set on the buttons after show(), because getButton returns the buttons only once the
		// dialog is showing. Replacing them this way also stops the dialog from closing on its
		// own.
		final AlertDialog alertPictureView = pictureAlert.create();
		alertPictureView.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {

				Button btnDelete = (alertPictureView).getButton(
						alertPictureView.BUTTON_NEGATIVE);
				btnDelete.setText(R.string.BTN_DELETE);
				btnDelete.setTextColor(Globals.LTIred);
				btnDelete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

				Button btnDone = (alertPictureView).getButton(
						alertPictureView.BUTTON_POSITIVE);
				btnDone.setText(R.string.BTN_OK);
				btnDone.setTextColor(Globals.LTIred);
				btnDone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

			}
		});

		// The caption and image are filled in after show(), in the same order as the button
		// handlers.
		alertPictureView.show();
		//now we can actually set the values
		txtCaption.setText(targetFileName);

		String projectDirString = SurveyFile.cleanFileName(Globals.cFile.Name);
		final String imageFileName = Globals.MapSmartDirString + projectDirString
				+ File.separator + targetFileName;
		// If the file cannot be decoded, this returns null and the ImageView shows no image.
		Bitmap myBitmap = BitmapFactory.decodeFile(imageFileName);
		iv.setImageBitmap(myBitmap);

		// we want the dialog to stay open regardless
		(alertPictureView).getButton(alertPictureView.BUTTON_NEGATIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// confirm before deleting the picture file

						View confirmDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_yes_no, null);

						AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(getActivity());
						deleteConfirm.setView(confirmDialog);
						final TextView txtQuestion = (TextView) confirmDialog.findViewById(R.id.txtConfirmPrompt);

						deleteConfirm
								.setCancelable(true)
								.setNegativeButton(R.string.BTN_CANCEL,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												//nothing here - waiting for override below
											}
										})
								.setPositiveButton(R.string.BTN_OK,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												//nothing here - waiting for override below
											}
										});

						final AlertDialog alert = deleteConfirm.create();

						alert.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {



								Button btnCancel = (alert)
										.getButton(AlertDialog.BUTTON_NEGATIVE);
								btnCancel.setTextColor(Globals.LTIred);
								btnCancel.setTextSize(
										TypedValue.COMPLEX_UNIT_DIP, 20);

								Button btnYes = (alert)
										.getButton(AlertDialog.BUTTON_POSITIVE);
								btnYes.setTextColor(Globals.LTIred);
								btnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);




							}
						});

						alert.show();

						//now we can actually set the values
						txtQuestion.setText(R.string.QRY_DELETEPICTURE);

						// we want the dialog to stay open regardless
						(alert).getButton(alert.BUTTON_POSITIVE)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Both dialogs close before the file is removed. The
										// refresh below then rebuilds the list, so the removed
										// name disappears from it.
										alert.dismiss();
										alertPictureView.dismiss();
										try {
											// identify the file to remove then delete it
											File filename = new File(imageFileName);
											filename.delete();
										}
										catch (Exception e) {
											Toast.makeText(getActivity(), R.string.ERR_PICTURENOTDELETED, Toast.LENGTH_LONG).show();
										}

										//update the list
										pd_desc_refresh();

									}
								});

					}
				});




		// we want the dialog to stay open regardless
		(alertPictureView).getButton(alertPictureView.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Done only closes the viewer and leaves the point unchanged.
						alertPictureView.dismiss();
					}
				});


	}

	@Override
	public void onClick(
			View v) { // one of the buttons on this dialog has been pressed
		switch (v.getId()) {

			case R.id.btn_pd_desc_delete: {
				btn_pd_desc_delete_click(); // delete the point
				break;
			}

			case R.id.btn_pd_desc_reshoot: {
				btn_pd_desc_reshoot_click();
				break;
			}

			case R.id.btn_pd_desc_down: {
				btn_pd_desc_prev_click(); // move back one point
				break;
			}

			case R.id.btn_pd_desc_downall: {
				btn_pd_desc_first_click(); // move back to the first point of
											// the detail
				break;
			}

			case R.id.btn_pd_desc_edit: {
				btn_pd_desc_edit_click(); // send to appropriate dialog
				break;
			}

			case R.id.btn_pd_desc_edit_point_series: {
				btn_pd_desc_edit_point_series_click(); // send to appropriate
														// dialog for edit in
														// growing series
				break;
			}

			case R.id.btn_pd_desc_goto: {
				
				btn_pd_desc_goto_click();
				break;
			}

			case R.id.btn_pd_desc_last: {
				btn_pd_desc_last_click();
				break;
			}

			case R.id.btn_pd_desc_up: {
				btn_pd_desc_next_click();
				break;
			}

			default: {
			}
		}
		// The host is notified after every press, including presses that changed nothing, such as
		// a blocked delete or navigation at either end.
		mCallback.onDescPDrecIdxChanged(); // notify the host activity
	}

	public void btn_pd_desc_goto_click() {

		// is the number valid?
		if (!txtPTnum.isValid())
			return;
		int gotopt = txtPTnum.getValueAsInt();

		// The number is first checked against the point number the file expects next. It is then
		// checked to see whether that point still exists, so the user gets a different message for
		// each case.
		if (gotopt > Globals.cFile.AnticipatedPointNumber()) {
			Toast.makeText(getActivity(), R.string.ERR_INVALIDPOINTNUMBER,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!Globals.records.isValidPointNumber(gotopt)) {
			Toast.makeText(getActivity(), R.string.ERR_POINTDELETED,
					Toast.LENGTH_LONG).show();
			return;
		}

		// we have a valid destination...

		Globals.records.setPDRecIDX(gotopt);

		pd_desc_refresh();
		// The goto field is emptied after a successful jump, so the next entry starts clean.
		txtPTnum.setText("");
		txtPTnum.clearFocus();

	}

	public void btn_pd_desc_first_click() {
		Globals.PDRecIdx = 0;
		pd_desc_refresh();
	} // btn_pd_desc_first_click

	public void btn_pd_desc_last_click() {
		// This jumps to the last record. With an empty collection the index becomes -1.
		Globals.PDRecIdx = Globals.records.size() - 1;
		pd_desc_refresh();
	} // btn_pd_desc_last_click

	public void btn_pd_desc_next_click() {
		// Next and previous stop at the ends without wrapping around, and nothing is refreshed
		// there.
		if (Globals.PDRecIdx < (Globals.records.size() - 1)) {
			Globals.PDRecIdx++;
			pd_desc_refresh();
		}
	}

	public void btn_pd_desc_prev_click() {
		if (Globals.PDRecIdx > 0) {
			// go to the previous point in series
			Globals.PDRecIdx--;
			pd_desc_refresh();
		}
	}

	public void btn_pd_desc_edit_click() {
		// edit a point from the form detail

		// make sure the point can be edited
		if (Globals.record.ReadOnly) {
			// Read-only points cannot be edited, deleted or reshot.
			Toast.makeText(getActivity(),getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
			return;
		}

		// get the right form and make sure it is fired up with the functions
		// that will properly handle the edit
		Intent editit;
		Globals.ModalDialogActive = false;
		// The volume survey methods use their own edit screen. Every other method goes to the
		// classify screen.
		switch (Globals.cFile.SurveyMethod) {
		case stVolumeAE:
		case stVolumeAZ:
		case stVolumeTP:
			editit = new Intent(getActivity(), DialogEditPointVolume.class);
			break;
		default:
			editit = new Intent(getActivity(), DialogClassify.class);
		}

		// CLEAR_TOP removes any activities above an existing instance of the target, so the user
		// returns to a single copy of the screen.
		editit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Globals.EditReturnDestination = Globals.EditReturn.cPointDetailDescription; // return
																					// here
																					// after
																					// accept
																					// or
																					// cancel
		editit.putExtra("EditingPoint", true);
		startActivity(editit);

	} // btn_pd_desc_edit_click

	public void btn_pd_desc_edit_point_series_click() {
		// edit a point that is a member of a growing series from the form
		// detail

		Intent editCurrentSeries;

		Globals.ModalDialogActive = false;

		switch (Globals.cFile.SurveyMethod) {
		case stBaseline:// can build a series with BL and RR
		case stRangeRange:
		case stRadialAE:// can build a series with RAE and RAZ for all primary
						// modes
		case stRadialAZ:
		case stRadialTP:
			editCurrentSeries = new Intent(getActivity(),
					Dialog_Edit_Pt_Series.class);
			break;
		case stVolumeAE:
			editCurrentSeries = new Intent(getActivity(),
					Dialog_Edit_Pt_Series_Volume.class);
			break;
		case stVolumeAZ:
			editCurrentSeries = new Intent(getActivity(),
					Dialog_Edit_Pt_Series_Volume.class);
			break;
		case stVolumeTP:
			editCurrentSeries = new Intent(getActivity(),
					Dialog_Edit_Pt_Series_Volume.class);
			break;
		// Survey methods without point series leave the button with no effect.
		default: // no series
			editCurrentSeries = null;
		}

		if (editCurrentSeries == null)
			return;

		editCurrentSeries.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Globals.EditReturnDestination = Globals.EditReturn.cPointDetailDescription; // return
																					// here
																					// after
																					// accept
																					// or
																					// cancel
		editCurrentSeries.putExtra("EditingPoint", true);
		startActivity(editCurrentSeries);

	} // btn_pd_desc_edit_point_series_click

	public void btn_pd_desc_delete_click() {

		// make sure we are allowed to do this
		if (Globals.record.ReadOnly) {
			Toast.makeText(getActivity(),getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
			return;
		}

		// which points may be deleted depends on the survey method
		switch (Globals.cFile.SurveyMethod.ordinal()) {
		case 1:
			// is this point used as a control point later on? if so, deny
			if (Globals.PDRecIdx < 2)
				return; // 1st two (0 & 1) cannot be deleted from this dialog
			if (Globals.PDRecIdx >= Globals.records.size())
				return; // no such point
			// The scan runs only for a point with a control-point number that is not the last
			// record. It then refuses the delete if any later record uses that number as
			// CP1 or CP2.
			if ((Globals.records.get(Globals.PDRecIdx).CpNum > 0)
					&& (Globals.PDRecIdx < (Globals.records.size() - 1))) {
				for (int i = (Globals.PDRecIdx + 1); i < (Globals.records
						.size()); i++) {
					// do not allow a delete if another point exists after this
					// one to continue the series
					if ((Globals.records.get(i).CP1 == Globals.records.get(Globals.PDRecIdx).CpNum)
							|| (Globals.records.get(i).getCP2() == Globals.records.get(Globals.PDRecIdx).CpNum)) {
						Toast.makeText(getActivity(),R.string.ERR_CANNOTDELETEPOINTUSEDASCP, Toast.LENGTH_LONG).show();
						return; // cannot be deleted
					}
				}
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// allow delete of anything but the first
			if (Globals.PDRecIdx < 1)
				return;
			if (Globals.PDRecIdx >= Globals.records.size())
				return;
			break;
		default:
			break;
		}

		// ready to get confirmation
		String txtMsg = "";

		// A point with no control-point number gets a prompt that names the point. Other points
		// get the control-point warning. The single | evaluates both sides.
		if ((Globals.record.CpNum == 0)
				| (Globals.PDRecIdx == Globals.records.size())) {
			txtMsg = getString(R.string.QRY_DELETEPOINT) + " "
					+ Globals.record.PointNumberString()
					+ getString(R.string.QRY_QUESTIONMARK);
		} else {
			txtMsg = getString(R.string.QRY_DELETECONTROLPOINT);
		}

		View promptView = LayoutInflater.from(getActivity())
				.inflate(R.layout.dialog_confirm_yes_no, null);

		AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(
				getActivity());
		deleteConfirm.setView(promptView);
		final TextView txtQuestion = (TextView) promptView
				.findViewById(R.id.txtConfirmPrompt);

		deleteConfirm
				.setCancelable(true)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// nothing here - waiting for
								// override below
							}
						})
				.setPositiveButton(R.string.BTN_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// nothing here -
								// waiting for override
								// below
							}
						});

		final AlertDialog alert = deleteConfirm.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				Button btnCancel = (alert)
						.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnCancel.setTextColor(Globals.LTIred);
				btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

				Button btnYes = (alert).getButton(AlertDialog.BUTTON_POSITIVE);
				btnYes.setTextColor(Globals.LTIred);
				btnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

			}
		});

		alert.show();

		txtQuestion.setText(txtMsg);

		// we want the dialog to stay open regardless
		(alert).getButton(alert.BUTTON_POSITIVE).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						// This picks the delete routine for the method. Ordinal 4 uses the
						// baseline delete, ordinal 1 uses the range-range delete, and the radial
						// and volume ordinals share one routine.
						switch (Globals.cFile.SurveyMethod.ordinal()) {
						case 1:
							SurveyFile.rr_delete_point_by_pdrecidx();
							break;
						case 4:
							SurveyFile.bl_delete_point_by_pdrecidx();
							break;
						case 2:
						case 3:
						case 5:
						case 6:
						case 7:
						case 8:
							SurveyFile.rae_delete_point_by_pdrecidx();
							break;
						default:
							break;
						}
						pd_desc_refresh();
					}
				});
	} // btn_pd_desc_delete_click

	public void btn_pd_desc_reshoot_click() {
		// reshoot from form detail

		if (Globals.record.ReadOnly) {
			Toast.makeText(getActivity(), R.string.ERR_POINTISPROTECTED,
					Toast.LENGTH_LONG).show();
			return;
		}

		// do not allow Reshoot of the first three points of a resection
		if (Globals.cFile.Resection && (Globals.PDRecIdx < 3)) {
			return;
		}

        // allow changing of the RTP origin position to correct a simple error, but only for the first point
        if (Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stRadialTP && Globals.PDRecIdx <= 0) {


            View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reshoot_origin, null);
            Utilities.set_icon_images(promptView);
            AlertDialog.Builder reshootOriginBuilder = new AlertDialog.Builder(getActivity());

            // init all of the inputs
            final VEditText txtX = (VEditText) promptView.findViewById(R.id.txtX);
            txtX.setValueAsDouble(Globals.record.X);

            final VEditText txtY = (VEditText) promptView.findViewById(R.id.txtY);
            txtY.setValueAsDouble(Globals.record.Y);

            final VEditText txtZ = (VEditText) promptView.findViewById(R.id.txtZ);
            txtZ.setValueAsDouble(Globals.record.Z);

            txtX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    //ensure the keypad comes up
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is toggled on whenever the X field's focus changes.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });

            // finish creating the compound dialog
            reshootOriginBuilder.setView(promptView);
            reshootOriginBuilder
                    .setCancelable(true)
                    .setNegativeButton(R.string.BTN_CANCEL,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // put the keyboard away
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    Globals.ModalDialogActive = false;
                                    // Cancel also sets the shot process for the radial TP volume
                                    // mode.
                                    Globals.ShotProc = Globals.ShotProcNum.cRTPvolume;
                                }
                            })
                    .setPositiveButton(R.string.BTN_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // nothing here - waiting for override below
                                }
                            });

            final AlertDialog alert = reshootOriginBuilder.create();

            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button btnCancel = (alert).getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnCancel.setTextColor(Globals.LTIred);
                    btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                    Button btnYes = (alert).getButton(AlertDialog.BUTTON_POSITIVE);
                    btnYes.setTextColor(Globals.LTIred);
                    btnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                }
            });

            alert.show();

            // we want the dialog to stay open regardless
            (alert).getButton(alert.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three values must be valid. If any one fails, nothing is changed and the
                    // dialog stays open.
                    Boolean xyzValid = true;
                    xyzValid = (xyzValid) && (txtX.isValid());
                    xyzValid = (xyzValid) && (txtY.isValid());
                    xyzValid = (xyzValid) && (txtZ.isValid());

                    //replace the values
                    if (xyzValid) {
                        // assign the values as the arrived from the interface
                        Globals.record.X = txtX.getValueAsDouble();
                        Globals.record.Y = txtY.getValueAsDouble();
                        Globals.record.Z = txtZ.getValueAsDouble();

                        // make sure the keyboard is put away
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                        // also update the pending collection
                        Globals.records.Recalculate();

                        alert.dismiss();
                        pd_desc_refresh();
                        // The file is written after the refresh. The host detail screen is then
                        // told to reprocess the point.
                        SurveyFile.WriteFile();

                        // call the update on the detail screen to run through processing

                        ((DialogPointDetail)getActivity()).onRawPDrecIdxChanged();



                    }
                }
            });

            // Returning here keeps the origin edit from also launching the shot screen.
            return;

        }

		// launch the shot screen
		LaserData.Reshoot = true;
		btn_pd_desc_done_click();
	}
	
	public Intent getSupportParentActivityIntent() {
		return Utilities.getReturnIntent(getActivity());
	}

	public void btn_pd_desc_done_click() {

		// Leaving this screen ends the modal state before the return activity starts.
		Globals.ModalDialogActive = false;

		Intent mainOpenSurvey = getSupportParentActivityIntent();

		mainOpenSurvey.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(mainOpenSurvey);		

		
	} // btn_pd_desc_done_click
} // class DialogPointDetailDesc
