/*
 * Runs the survey shot screen: each laser reading, from the Bluetooth link or the manual HD
 * dialog, goes through recieve_laser_data into the shared Globals.record. From there the reading
 * is stored as a new point, written back over a reshot point, or passed to the traverse dialogs.
 * The LaserData.Reshoot and LaserData.Traverse flags and Globals.ModalDialogActive pick the path
 * for each reading. rae_start_new_record resets the record after every stored shot or cancel, and
 * rae_refresh_shot_screen redraws the prompt and the map. A calculation menu runs chains of
 * dialogs for area, traverse closure, point-to-line and point-to-point over Globals.records; each
 * result can be saved to Globals.results and written with SurveyFile.WriteFile. Other buttons pick
 * the feature mode, occupy a new control point, delete or reshoot points, and zoom the map.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Globals.ShotProcNum;
import com.syvara.mapsmart.Objects.AreaRecord;
import com.syvara.mapsmart.Objects.Feature;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Result;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.Objects.ZoomMapView;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Trig;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.text.NumberFormat;
import java.util.ArrayList;

public class RAE_shotscreen extends BaseActivity {
	/**
	 * Records picked by the latest area request. area_message's OK handler computes from this
	 * list, so it must still hold that selection when a reminder dialog is confirmed.
	 */
	private ArrayList<AreaRecord> areaRecords;
	/**
	 * Traverse start dialog. recieve_laser_data dismisses it once a traverse reading with a valid
	 * target height has been stored.
	 */
	private AlertDialog alertTraverseStart;
	/**
	 * Target height entry inside the traverse start dialog; recieve_laser_data reads it when a
	 * traverse reading arrives.
	 */
	private VEditText txtTraverseTH;
	private VEditText txtTraverseNote;
	/**
	 * Traverse finish dialog. While it is showing, recieve_laser_data ignores further traverse
	 * readings, so the pending reading cannot be overwritten.
	 */
	private AlertDialog alertTraverseFinish;
	private VEditText txtTraverseIH;
	/**
	 * Feature names for the area-of-feature spinner; filled by area_of_feature_step1 and read by
	 * area_of_feature_step2.
	 */
	private String[] featurenames;
	/**
	 * Fire button inside the manual HD dialog; it is hidden as soon as the dialog is built.
	 */
	private ImageView ivFireButtonHD;
	/**
	 * Fire button inside the traverse start dialog, or null when that dialog is not open.
	 * fire_laser checks it to decide whether to animate a second button.
	 */
	private ImageView ivFireButtonTraverse;
	
	/**
	 * Binds the layout, publishes the map view, loads the file's heights into LaserData and opens
	 * the Bluetooth link if it is not already connected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rae_shotscreen);
		Utilities.set_icon_images(findViewById(R.id.rae_shotscreen)); 
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);	
		}

		ivFireButton = (ImageView) findViewById(R.id.btn_rtp_fire);
		// Publishing the map view through Globals.zmap lets the zoom handlers below and other
		// screens reach it.
		Globals.zmap = (ZoomMapView) findViewById(R.id.rae_map_img); 
		// Clears any leftover modal flag; otherwise recieve_laser_data would drop every reading.
		Globals.ModalDialogActive = false;
		ivFireButton = (ImageView) findViewById(R.id.btn_rae_fire);
		// Passing the file's own mode means feature_select sees no mode change, so the auto-shot
		// checkbox keeps its state while the matching button is highlighted.
		assert_selected_feature(Globals.cFile.ClassificationMode);

		String title = Globals.cFile.Name + "  " + Globals.cFile.SurveyMethodString(RAE_shotscreen.this);
		
		TextView tv = (TextView) findViewById(R.id.rae_cap_surveytitle);
		tv.setText(title);

		//Define Instrument and Target Height
		txtInstHT = (VEditText) findViewById(R.id.txtInstHT);
		// The fields first show the heights already in LaserData. The next lines then replace
		// LaserData with the file's heights, and rae_refresh_shot_screen copies those into the
		// fields on the first onResume when neither reshoot nor traverse is active.
		txtInstHT.setValueAsDouble(LaserData.InstHT);
		txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);
		txtTargetHT.setValueAsDouble(LaserData.TargetHT);

		LaserData.InstHT = Globals.cFile.InstHT;
		LaserData.TargetHT = Globals.cFile.TargetHT;
		// Clearing both flags makes the first onResume build a fresh record instead of refreshing
		// a reshoot or traverse.
		LaserData.Reshoot = false;
		LaserData.Traverse = false;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// If the Bluetooth link fails to open, a toast reports it and the screen stays usable, for
		// example through the manual HD dialog.
		if (LaserData.confirmBT(RAE_shotscreen.this) ) {
			try {
				if (!LaserData.isConnected()) {
					LaserData.openBT();
				}  
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE),
						Toast.LENGTH_LONG).show();	
			}
		}
	}

	/**
	 * Runs on every return to the screen, including after DialogClassify closes. It re-arms
	 * reading processing and either keeps a pending reshoot or starts a new record.
	 */
	@Override
	protected void onResume() {
		super.onResume(); 
		// DialogClassify sets this flag when it is launched; clearing it here lets readings
		// through again once the user is back on this screen.
		Globals.ModalDialogActive = false; 

		EditText txtHDrae = (EditText) findViewById(R.id.txtInstHT);
		txtHDrae.clearFocus();
		
		// GPS runs only for files with GPS enabled, matching the disconnect in onPause.
		if (Globals.cFile.GPS) {
			Globals.gps.startGPS(this);
		}
		
		// ShotProc set to cRAE routes readings through the normal shot path of recieve_laser_data,
		// and LaserData is pointed at this activity.
		Globals.ShotProc = ShotProcNum.cRAE;
		LaserData.appCompatActivity = RAE_shotscreen.this;
		// A reshoot keeps the stored record that reshoot_last_shot loaded; any other resume
		// discards the unsaved record and starts a fresh one.
		if (LaserData.Reshoot) {
			rae_refresh_shot_screen();
		} else {
			rae_start_new_record();
		}
		Globals.EditReturnDestination = Globals.EditReturn.cShotScreen;
	}

	/**
	 * Detaches GPS output from the labels while the screen is hidden, only for GPS-enabled files.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (Globals.cFile.GPS) {
			Globals.gps.disconnectGPSfromLabels();
		}
	}

	/**
	 * Replaces Globals.record with a blank fore-sight record in the file's current classification
	 * mode, hanging from the current control point CP1. Every completed or cancelled action calls
	 * this. It also clears the reshoot flag, so a pending reshoot is abandoned.
	 */
	private void rae_start_new_record() {
		Globals.ModalDialogActive = false;
		LaserData.Reshoot = false;
		Globals.record = new Record();
		Globals.record.Orientation = Record.OrientationType.Fore;
		Globals.record.feature.Type = Globals.cFile.ClassificationMode;
		Globals.record.CP1 = Globals.cFile.CP1;
		rae_refresh_shot_screen();
	}

	/**
	 * Rebuilds the prompt label and the height fields for the current state, then rescales and
	 * redraws the map and refreshes the menu. Reshoot shows the record's own point number, feature
	 * type and stored target height. A traverse shows the anticipated number and the traverse
	 * target height. A normal shot shows the anticipated number and the LaserData heights.
	 */
	private void rae_refresh_shot_screen() {
		String sMessage, sPrefix;
		TextView tv = (TextView) findViewById(R.id.rae_point_label);
		if (LaserData.Reshoot) {
			findViewById(R.id.btn_cancel_reshoot).setVisibility(View.VISIBLE);
			// The point number here is the stored one being reshot, not a newly allocated number.
			sPrefix = getString(R.string.TXT_RESHOOTSPACE) + getString(R.string.TXT_SPACE) + Integer.toString(Globals.record.PointNumber) + "  ";
			sMessage = sPrefix + getString(R.string.TXT_SHOOTTOFEATURE);
			assert_selected_feature(Globals.record.feature.Type);
			// This local field shadows the txtTargetHT field but finds the same layout view, so
			// the reshot record's target height shows on the main screen.
			VEditText txtTargetHT = (VEditText) findViewById(R.id.txtTargetHT);
			txtTargetHT.setValueAsDouble(Globals.record.Shot1.TargetHt);
		} else {
			findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
			sPrefix = getString(R.string.TXT_POINT) + getString(R.string.TXT_SPACE) + Integer.toString(Globals.cFile.AnticipatedPointNumber()) + "  ";
			if (LaserData.Traverse) {
				// The cancel-reshoot button stays hidden during a traverse as well.
				findViewById(R.id.btn_cancel_reshoot).setVisibility(View.GONE);
				sMessage = sPrefix + getString(R.string.TXT_SHOOTTONEWCP);
				txtTargetHT.setValueAsDouble(LaserData.TraverseTH);
			} else {
				sMessage = sPrefix + getString(R.string.TXT_SHOOTTOFEATURE);
				txtInstHT.setValueAsDouble(LaserData.InstHT);
				txtTargetHT.setValueAsDouble(LaserData.TargetHT);
			}
			assert_selected_feature(Globals.cFile.ClassificationMode);
		}
		tv.setText(sMessage);
		((ZoomMapView) findViewById(R.id.rae_map_img)).scaleThePlot();
		findViewById(R.id.rae_map_img).invalidate();		
		invalidateOptionsMenu();
	}

	/**
	 * Invalidating the menu makes Android call onPrepareOptionsMenu again, which reloads the laser
	 * status icon.
	 */
	public void recieve_laser_connection_update() {
		invalidateOptionsMenu();
	}

	/**
	 * Swaps the fire icon (and the traverse dialog's icon, if that dialog is open) to the target
	 * image, triggers the laser, and swaps back after 1200 ms. The reading itself arrives later
	 * through recieve_laser_data.
	 */
	public void fire_laser(View v) {
		//Switch Fire Button image
		Utilities.set_icon_resource(ivFireButton, "target");
		//Is the traverse dialog open?
		if (ivFireButtonTraverse != null) {
			Utilities.set_icon_resource(ivFireButtonTraverse, "target");
			ivFireButtonTraverse.invalidate();
		}
		//Make the BT Call
		LaserData.fireLaser();
		//Wait before reverting the fire image
		Handler handler = new Handler();
		// Handler() binds to the calling thread's looper, so the icon reset runs on the UI thread
		// after 1200 ms whether or not a reading came back.
		handler.postDelayed(new Runnable() {
			public void run() {
				Utilities.set_icon_resource(ivFireButton, "fire");
				ivFireButton.invalidate();
			}
		}, 1200);
		//Is the traverse dialog open?
		if (ivFireButtonTraverse != null) {
			Handler handlerTraverse = new Handler();
			handlerTraverse.postDelayed(new Runnable() {
				public void run() {
					// The dialog may have closed in the meantime.
					if (ivFireButtonTraverse == null) return;
					Utilities.set_icon_resource(ivFireButtonTraverse, "fire");
					ivFireButtonTraverse.invalidate();
				}
			}, 1200);
		}
	}

	/**
	 * Positive button of the manual HD dialog, captured in its onShow listener; recieve_laser_data
	 * makes it visible when a measured angle arrives.
	 */
	private Button btnManualHDFinish;
	/**
	 * Distance and angle fields of the manual HD dialog, kept as fields so recieve_laser_data can
	 * write a measured angle into the open dialog.
	 */
	private VEditText editTextHD;
	private VEditText editTextANG;
	/**
	 * Opens a dialog for a manually entered horizontal distance and angle. While it is open,
	 * ShotProc is cRAEHD, so laser readings only fill the angle field. OK with valid fields sends
	 * the values through process_manual_hd, and either button restores cRAE.
	 */
	public void enter_manual_hd(View v) {
		Globals.ShotProc = ShotProcNum.cRAEHD;
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_hd_ang_prompt, null);
		Utilities.set_icon_images(dialogView);
		final AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		//Get various refs into their holding string fields
		editTextHD =  (VEditText) dialogView.findViewById(R.id.txtHD);
		editTextANG = (VEditText) dialogView.findViewById(R.id.txtANG);
		// Focusing the distance field forces the soft keyboard open, because onCreate starts the
		// window with the keyboard hidden.
		editTextHD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//Show the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});
		ivFireButtonHD = (ImageView) dialogView.findViewById(R.id.btn_rtp_fire);
		ivFireButtonHD.setVisibility(View.INVISIBLE);
		builder.setView(dialogView);
		// The dialog cannot be cancelled by back or an outside tap, so ShotProc is always reset by
		// one of the two buttons.
		builder.setCancelable(false)
		.setNegativeButton(R.string.BTN_CANCEL,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
				Globals.ModalDialogActive = false;
				Globals.ShotProc = ShotProcNum.cRAE;
			}
		})
		.setPositiveButton(R.string.BTN_OK,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Handled by the click listener set after show(), so the dialog can stay open
			}
		});
		final AlertDialog alert = builder.create();
		//Do it this way, so we can modify button look and feel
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				// The button reference exists only after the dialog is shown, which is why it is
				// captured here instead of from the builder.
				btnManualHDFinish = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				btnManualHDFinish.setTextColor(Globals.LTIred);
				btnManualHDFinish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});		
		alert.show();    
		// Fields are reset after show, so each opening starts with an empty distance and an angle
		// of 0.
		editTextHD.setText("");
		editTextANG.setText("0");
		// The listener is replaced after show() so that invalid input leaves the dialog open,
		// instead of the builder's listener, which always dismisses.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
				public void onClick(View dialog) {
					// Before closing up, let's check field validity
					if (editTextHD.isValid() & editTextANG.isValid()) {
						//Process the distance as a manual entry
						process_manual_hd(editTextHD.getValueAsDouble(), editTextANG.getValueAsDouble());
						//Hide the keyboard
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
						//Set it back to normal processing
						Globals.ShotProc = ShotProcNum.cRAE;
						//Now dismiss
						alert.dismiss();
					}
				}
			}
		);
	}
	
	
	/**
	 * Loads the manual values into LaserData as if the device had measured them, then runs the
	 * normal shot path. The distance goes in as slope distance with inclination 0, so it is also
	 * the horizontal distance. For example, 25.0 at angle 90 gives SD 25.0, AZ 90, INC 0.
	 */
	private void process_manual_hd(Double dDist, Double dAngle) {
		try {
			//Put it where the device expects it to be
			LaserData.setSD(dDist);
			LaserData.setAZ(dAngle);
			LaserData.setINC(0.0);	
			//Now process data as if we read it from BT
			Globals.ShotProc = ShotProcNum.cRAE;
			recieve_laser_data();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Central handler for every reading. In order, it drops readings while a modal classify dialog
	 * is active, fills the manual HD dialog, completes a traverse reading, writes a reshoot over
	 * the stored record, or stores a new point and moves on to classification. A reading is
	 * discarded without feedback when a required height field is invalid.
	 */
	public void recieve_laser_data() {
		if (Globals.ModalDialogActive) {
			return;
		}

		// In manual HD mode the reading is only shown to the user; nothing is stored until the
		// dialog's OK runs process_manual_hd.
		if (Globals.ShotProc == ShotProcNum.cRAEHD) {
			//Manual HD dialog is open: show the measured angle
			if (editTextANG != null) {
				// NumberFormat.getInstance uses the default locale, so the decimal separator
				// matches what the user would type.
				NumberFormat nf = NumberFormat.getInstance();
				editTextANG.setText(nf.format(LaserData.getAZ()));
				editTextANG.invalidate();
				btnManualHDFinish.setVisibility(View.VISIBLE);
				btnManualHDFinish.invalidate();
			}
			return;
		}
		
		// Each shot starts as a fore-sight side shot from the current control point. CpNum 0 marks
		// it as a non-control point. A reshoot keeps the stored record's links, so a reshot
		// traverse point stays a control point.
		if (!LaserData.Reshoot) {
			Globals.record.CP1 = Globals.cFile.CP1;
			Globals.record.CpNum = 0;
		}
		Globals.record.Orientation = Record.OrientationType.Fore;
		// Traverse readings are stored on Globals.record but not added to Globals.records here;
		// rae_traverse_finish adds the record once the new instrument height is confirmed.
		if (LaserData.Traverse) {
			if (alertTraverseFinish != null && alertTraverseFinish.isShowing()) return;
			// With an invalid traverse target height the reading is dropped and the start dialog
			// stays open for another try.
			if (txtTraverseTH.isValid()) {
				LaserData.TraverseTH = txtTraverseTH.getValueAsDouble();
				Globals.cFile.TraverseTH = txtTraverseTH.getValueAsDouble();
				Globals.record.Note = txtTraverseNote.getText().toString();
				Globals.record.Shot1.AZ = LaserData.getAZ();
				Globals.record.Shot1.INC = LaserData.getINC();
				Globals.record.Shot1.SD = LaserData.getSD();
				LaserData.InstHT = txtInstHT.getValueAsDouble();
				Globals.cFile.InstHT = LaserData.InstHT;
				Globals.record.Shot1.InstHt = LaserData.InstHT;
				Globals.record.Shot1.TargetHt = LaserData.TraverseTH;
				// The start dialog closes before the finish dialog opens, so only one traverse
				// dialog is on screen at a time.
				alertTraverseStart.dismiss();
				rae_traverse_finish();
			}
			return;
		}

		// Both heights must parse before anything is stored; a reading with an invalid height
		// changes neither LaserData nor the record.
		if (!txtInstHT.isValid()) {
			return ;
		}
		if (!txtTargetHT.isValid()) {
			return ;
		}

		// The auto-shot checkbox is sampled at each shot; show_note_screen_if_needed reads
		// Globals.bAutoShot to decide whether to skip the classify dialog.
		Globals.bAutoShot = ((CheckBox) findViewById(R.id.chkAuto)).isChecked();
		LaserData.TargetHT = txtTargetHT.getValueAsDouble();
		Globals.record.Shot1.TargetHt = LaserData.TargetHT;
		LaserData.InstHT = txtInstHT.getValueAsDouble();
		Globals.cFile.InstHT = LaserData.InstHT;
		Globals.record.Shot1.InstHt = LaserData.InstHT;
		Globals.record.Shot1.AZ = LaserData.getAZ();
		Globals.record.Shot1.INC = LaserData.getINC();
		Globals.record.Shot1.SD = LaserData.getSD();

		//Provide a reshoot option
		if (LaserData.Reshoot) {
			try {
				LaserData.Reshoot = false;
				Globals.records.Recalculate();
				SurveyFile.WriteFile();
				rae_start_new_record();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			return ;
		}

		// The feature type is taken from the mode at the moment of storing, so a mode picked after
		// rae_start_new_record still applies to this shot.
		Globals.record.feature.Type = Globals.cFile.ClassificationMode;
		// The point number is allocated only here, after both height checks have passed, so
		// dropped readings do not use up numbers.
		Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
		Globals.record.CalcXYZ();
		Globals.records.add(Globals.record);
		show_note_screen_if_needed();
	}

	/**
	 * Decides whether the stored shot needs the classify dialog or can take its feature from the
	 * previous record. With notes on, auto-shot copies the last feature (and optionally the note
	 * and categories), and anything else prompts. With notes off, Point mode never prompts, and
	 * other modes prompt only on the first record or when the mode differs from the last record's.
	 * For example, two Line shots in a row: the second reuses the first's feature name.
	 */
	private void show_note_screen_if_needed() {
		Boolean ActivateAnnotation = false;
		if (Globals.cFile.StoreNotes) {
			// With no previous record there is nothing to copy, so the first shot of a session
			// always prompts.
			if (Globals.cLastRecord == null) {
				ActivateAnnotation = true;
			} else {
				if (Globals.bAutoShot) {
					// The previous feature is copied through its string form, so the new record
					// gets its own values rather than a shared object.
					Globals.record.feature.setStringForm(Globals.cLastRecord.feature.getStringForm());
					Globals.record.feature.FPIndex = 0;
					if (Globals.RecallLastNote) {
						Globals.record.Note = Globals.LastNote;
						Globals.record.Category = Globals.cLastRecord.Category;
						Globals.record.SubCategory = Globals.cLastRecord.SubCategory;
					}
				} else {
					ActivateAnnotation = true;
				}
			}
		} else {  //Do we need to prompt for classification?
			if (Globals.record.feature.Type != Feature.Mode.Point) {
				if (Globals.cLastRecord == null) {
					ActivateAnnotation = true;
				} else {
					if (Globals.cLastRecord.feature.Type != Globals.cFile.ClassificationMode) {
						ActivateAnnotation = true;
					} else {
						Globals.record.feature.Name = Globals.cLastRecord.feature.Name;
					}
				}
			}
		}
		if (ActivateAnnotation) {
			// The last note is pre-filled before DialogClassify opens, so the user can accept or
			// edit it there.
			if (Globals.RecallLastNote) {
				Globals.record.Note = Globals.LastNote;
			}
			Intent intent = new Intent(RAE_shotscreen.this, DialogClassify.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// The flag is set after startActivity so that readings arriving before this screen
			// resumes are dropped; onResume clears it again.
			Globals.ModalDialogActive = true;
		} else {
			// When no prompt is needed, the shot is finished here: remember it as the last record,
			// index non-point features, save and start the next record.
			if (Globals.cLastRecord == null) {
				Globals.cLastRecord = new Record();
			}
			// cLastRecord is a separate object filled from the string form, so the next
			// rae_start_new_record does not change it.
			Globals.cLastRecord.setStringForm(Globals.record.getStringForm());
			if (Globals.record.feature.Type != Feature.Mode.Point) {
				HashSupport.HashAdd(Globals.record);
			}
			SurveyFile.WriteFile();
			rae_start_new_record();
		}
	}

	/**
	 * Highlights the button for a given mode by running feature_select as if that button had been
	 * tapped, so the icons, the file's mode and the auto-shot rule stay in step.
	 */
	private void assert_selected_feature(Feature.Mode cFeatureMode) {
		switch (cFeatureMode) {
			case Area :
				feature_select(findViewById(R.id.btn_rae_area)); 
				break;
			case Curve :
				feature_select(findViewById(R.id.btn_rae_curve));
				break;
			case Line :
				feature_select(findViewById(R.id.btn_rae_line));
				break;
			case Point :
				feature_select(findViewById(R.id.btn_rae_point));
				break;
		}
	}

	/**
	 * Handler for the four feature buttons. All four icons are reset to their "_r" image, and only
	 * the chosen one is set to "_b". Choosing a mode different from the file's current one
	 * switches auto-shot off in both Globals.bAutoShot and the checkbox. Re-tapping the current
	 * mode leaves auto-shot as it was.
	 */
	public void feature_select(View v) {
		Utilities.set_icon_resource(findViewById(R.id.btn_rae_area), "area_r");
		Utilities.set_icon_resource(findViewById(R.id.btn_rae_curve), "curve_r");
		Utilities.set_icon_resource(findViewById(R.id.btn_rae_line), "line_r");
		Utilities.set_icon_resource(findViewById(R.id.btn_rae_point), "point_r"); 
		switch (v.getId()) {
			case R.id.btn_rae_area :
				//Changing the mode turns auto-shot off
				if (Globals.cFile.ClassificationMode != Feature.Mode.Area) {
					Globals.bAutoShot = false;
					((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
				}
				Globals.cFile.ClassificationMode = Feature.Mode.Area;
				Utilities.set_icon_resource(findViewById(R.id.btn_rae_area), "area_b");
				break;
			case R.id.btn_rae_curve :
				//Changing the mode turns auto-shot off
				if (Globals.cFile.ClassificationMode != Feature.Mode.Curve) {
					Globals.bAutoShot = false;
					((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
				}
				Globals.cFile.ClassificationMode = Feature.Mode.Curve;
				Utilities.set_icon_resource(findViewById(R.id.btn_rae_curve), "curve_b");
				break;
			case R.id.btn_rae_line :
				//Changing the mode turns auto-shot off
				if (Globals.cFile.ClassificationMode != Feature.Mode.Line) {
					Globals.bAutoShot = false;
					((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
				}
				Globals.cFile.ClassificationMode = Feature.Mode.Line;
				Utilities.set_icon_resource(findViewById(R.id.btn_rae_line), "line_b");
				break;
			case R.id.btn_rae_point :
				//Changing the mode turns auto-shot off
				if (Globals.cFile.ClassificationMode != Feature.Mode.Point) {
					Globals.bAutoShot = false;
					((CheckBox) findViewById(R.id.chkAuto)).setChecked(false);
				}
				Globals.cFile.ClassificationMode = Feature.Mode.Point;
				Utilities.set_icon_resource(findViewById(R.id.btn_rae_point), "point_b");
				break;
		}
	}

	/**
	 * Abandons a pending reshoot; the stored record keeps its old shot because no reading was
	 * applied.
	 */
	public void cancel_reshoot(View v) {
		LaserData.Reshoot = false;
		rae_start_new_record();
	}

	/**
	 * Leaves traverse mode; rae_start_new_record discards the unsaved traverse record and
	 * refreshes the prompt.
	 */
	public void cancel_traverse(View v) {
		LaserData.Traverse = false;
		rae_start_new_record();
	}

	/**
	 * Opens the calculation popup anchored to the tapped button; it is disabled while a reshoot or
	 * traverse is pending. The area and closure entries open a second popup on the same anchor.
	 * Height and missing-line calculations run in their own activities.
	 */
	public void show_calc_menu(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		final ImageView btnCalc = (ImageView) v;
		//Create the context wrapper for our custom style
		ContextThemeWrapper ctw = new ContextThemeWrapper(RAE_shotscreen.this, R.style.popupMenuStyle);
		//now create the popup menu instance, passing it the context wrapper
		//and the button that launched it
		PopupMenu popup = new PopupMenu(ctw, btnCalc);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_calc_rae_raz, popup.getMenu());
		//Assign the actions to each menu item
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Create the context wrapper for our custom style
				ContextThemeWrapper ctw = new ContextThemeWrapper(RAE_shotscreen.this, R.style.popupMenuStyle);
				PopupMenu popup;
				switch (item.getItemId()) {
					case R.id.mnu_calc_area : {
						// now create the popup menu instance, passing it the context wrapper
						// and the button that launched it
						popup = new PopupMenu(ctw, btnCalc);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(Utilities.AreaMenuCaptionID(), popup.getMenu());
						//Assign the actions to each menu item
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								//Assign the event handlers to the menu item
								switch (item.getItemId()) {
									case R.id.mnu_area_of_all_points :
										area_of_all_points();
										break;
									case R.id.mnu_area_of_side_shots :
										area_of_side_shots();
										break;
									case R.id.mnu_area_of_traverse :
										area_of_traverse();
										break;
									case R.id.mnu_area_of_feature :
										area_of_feature_step1();
										break;
								}
								return true;
							}
						});
						//show popup
						popup.show();
						break;
					}
					case R.id.mnu_calc_point_to_line :
						point_to_line1(btnCalc);
						break;
					case R.id.mnu_calc_point_to_point :
						point_to_point1(btnCalc);
						break;
					case R.id.mnu_calc_height :
						// FLAG_ACTIVITY_NEW_TASK is needed when starting from the application
						// context rather than from the activity.
						Intent intentHeight = new Intent(getApplicationContext(), DialogHeightBluetooth.class);
						intentHeight.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentHeight);
						break;
					case R.id.mnu_calc_missing_line :
						Intent intentMissingLine = new Intent(getApplicationContext(), DialogMissingLineBluetooth.class);
						intentMissingLine.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentMissingLine);
						break;
					case R.id.mnu_calc_volume :
						start_volume();
						break;
					case R.id.mnu_calc_closure : {
						// now create the popup menu instance, passing it the context wrapper
						// and the button that launched it
						popup = new PopupMenu(ctw, btnCalc);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.menu_calc_closure, popup.getMenu());
						//Assign the actions to each menu item
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								//Assign the event handlers to the menu item
								switch (item.getItemId()) {
									case R.id.mnu_closure_closed_traverse :
										closure_closed();
										break;
									case R.id.mnu_closure_open_traverse :
										closure_open();
										break;
								}
								return true;
							}
						});
						//show popup
						popup.show();
						break;
					}
				}
				return true;
			}
		});
		//show popup
		popup.show();
	}

	/**
	 * Area of every stored record, control points included. At least 3 points are needed. With
	 * reminders on, the reminder dialog is shown first, and its OK runs the calculation on
	 * areaRecords.
	 */
	public void area_of_all_points() {
		areaRecords = new ArrayList<AreaRecord>();
		for (int i = 0; i < Globals.records.size(); i++) {
			areaRecords.add(new AreaRecord(Globals.records.get(i)));
		}
		if (areaRecords.size() >= 3) {
			if (Globals.Reminders) {
				area_message(R.string.REM_AREAALL);
			} else {
				area_result(getString(R.string.MNU_AREAOFALLPOINTS), Trig.AreaOfRecords(areaRecords));
			}
		} else {
			area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
		}
	}

	/**
	 * Area of side shots only, meaning records with CpNum 0. For example, with 2 control points
	 * and 5 side shots, the 5 side shots are used.
	 */
	public void area_of_side_shots() {
		areaRecords = new ArrayList<AreaRecord>();
		for (int i = 0; i < Globals.records.size(); i++) {
			if (Globals.records.get(i).CpNum == 0) {
				areaRecords.add(new AreaRecord(Globals.records.get(i)));
			}
		}
		if (areaRecords.size() >= 3) {
			if (Globals.Reminders) {
				area_message(R.string.REM_AREASIDE);
			} else {
				area_result(getString(R.string.MNU_AREAOFSIDESHOTS), Trig.AreaOfRecords(areaRecords));
			}
		} else {
			area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
		}
	}

	/**
	 * Area of the traverse, meaning records with CpNum above 0. With only 2 control points, this
	 * gives the at-least-3 error instead of a result.
	 */
	public void area_of_traverse() {
		areaRecords = new ArrayList<AreaRecord>();
		for (int i = 0; i < Globals.records.size(); i++) {
			if (Globals.records.get(i).CpNum > 0) {
				areaRecords.add(new AreaRecord(Globals.records.get(i)));
			}
		}
		if (areaRecords.size() >= 3) {
			if (Globals.Reminders) {
				area_message(R.string.REM_AREATRAV);
			} else {
				area_result(getString(R.string.MNU_AREAOFTRAVERSE), Trig.AreaOfRecords(areaRecords));
			}
		} else {
			area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
		}
	}

	/**
	 * Checks that at least one feature name exists before the spinner opens, so step2 always has a
	 * selection to read. It goes through the reminder dialog when reminders are on.
	 */
	public void area_of_feature_step1() {
		featurenames = Utilities.getFeatureNames(getApplicationContext());
		if (featurenames.length == 0) {
			area_message(R.string.ERR_NOFEATURES);
			return;
		} else {
			if (Globals.Reminders) {
				area_message(R.string.REM_AREAFEATURE);
			} else {
				area_of_feature_step2();
			}
		}
	}

	/**
	 * Lets the user pick a feature from a spinner, then computes the area of the records belonging
	 * to it. Next dismisses first, so the result or the error appears in a new dialog.
	 */
	public void area_of_feature_step2() {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_area_feature, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		final Spinner lstFeature = (Spinner) dialogView.findViewById(R.id.namelist_spinner);
		ArrayAdapter<String> adapterFeature = new ArrayAdapter<String>(this, R.layout.spinner_item, featurenames);
		lstFeature.setAdapter(adapterFeature);
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
							}
						});
		final AlertDialog alert = builder.create();
		//Do it this way, so we can modify button look and feel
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
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					String selectedFeature = lstFeature.getSelectedItem().toString();
					//Now dismiss
					alert.dismiss();
					areaRecords = new ArrayList<AreaRecord>();
					for (int i = 0; i < Globals.records.size(); i++) {
						Record cRecord = Globals.records.get(i);
						if (cRecord.feature != null) {
							// Records without a feature name never match any spinner entry.
							if (cRecord.feature.Name.length() > 0) {
								// A record matches when the selected spinner entry is its
								// feature's caption and name, as Utilities.getFeatureNames lists
								// them. Empty names are skipped.
								String caption = cRecord.feature.Type == Feature.Mode.Area ? getString(R.string.CAP_AREA)
										: cRecord.feature.Type == Feature.Mode.Curve ? getString(R.string.CAP_CURVE)
										: cRecord.feature.Type == Feature.Mode.Line ? getString(R.string.CAP_LINE) : "";
								if (selectedFeature.equals(caption + " " + cRecord.feature.Name)) {
									areaRecords.add(new AreaRecord(Globals.records.get(i)));
								}
							}
						}
					}
					// Fewer than 3 matching records cannot enclose an area, so the error message
					// is shown instead.
					if (areaRecords.size() >= 3) {
						area_result(getString(R.string.MNU_AREAOFFEATURE), Trig.AreaOfRecords(areaRecords));
					} else {
						area_message(R.string.ERR_ATLEAST3SHOTSNEEDEDFORAREACALC);
					}
				}
			}
		);
	}

	/**
	 * Shows a message, either a reminder or an error. On OK it runs whatever action belongs to
	 * that message. Reminder ids compute the matching area from areaRecords, REM_AREAFEATURE opens
	 * the feature picker, and error ids have no case, so OK only closes the dialog.
	 */
	public void area_message(final int stringID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setMessage(stringID);
		builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (stringID)  {
					case R.string.MNU_AREAOFFEATURE :
						area_result(getString(R.string.MNU_AREAOFFEATURE), Trig.AreaOfRecords(areaRecords));
						break;
					case R.string.REM_AREAALL :
						area_result(getString(R.string.MNU_AREAOFALLPOINTS), Trig.AreaOfRecords(areaRecords));
						break;
					case R.string.REM_AREAFEATURE :
						area_of_feature_step2();
						break;
					case R.string.REM_AREASIDE :
						area_result(getString(R.string.MNU_AREAOFSIDESHOTS), Trig.AreaOfRecords(areaRecords));
						break;
					case R.string.REM_AREATRAV :
						area_result(getString(R.string.MNU_AREAOFTRAVERSE), Trig.AreaOfRecords(areaRecords));
						break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Formats an area in m² or ft², adding hectares above 10000 m² or acres above 43560.1742405
	 * ft². The dialog shows the added unit on a second line, while the saved Result holds a
	 * single-line form. For example, 87120.348481 ft² divides to 2 acres. Save appends to
	 * Globals.results and writes the file; Close only dismisses.
	 */
	public void area_result(String Caption, Double AreaVal) {
		String AreaStr, FullAreaStr;
		AreaStr = getString(R.string.TXT_AREA) + " = " + Utilities.FormatNum(AreaVal) + " ";
		if (Globals.cFile.Meters) {
			AreaStr += getString(R.string.TXT_M2);
			FullAreaStr = AreaStr;
			if (AreaVal > 10000) {
				FullAreaStr += "\n" + Utilities.FormatNum(AreaVal / 10000) + " " + getString(R.string.TXT_HECTARES);
				AreaStr += " " + Utilities.FormatNum(AreaVal / 10000) + " " + getString(R.string.TXT_HECTARES);
			}
		} else {
			AreaStr += getString(R.string.TXT_FT2);
			FullAreaStr = AreaStr;
			if (AreaVal > 43560.1742405) {
				FullAreaStr += "\n" + Utilities.FormatNum(AreaVal / 43560.1742405) + " " + getString(R.string.TXT_ACRES);
				AreaStr += " " + Utilities.FormatNum(AreaVal / 43560.1742405) + " " + getString(R.string.TXT_ACRES);
			}
		}
		// The Result is built before the dialog so the Save handler can append exactly the text
		// that was formatted.
		final Result result = new Result();
		result.Caption = Caption;
		result.Value = AreaStr;
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_area_result, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lbl_area_result_caption);
		tv.setText(Caption);
		tv = (TextView) dialogView.findViewById(R.id.lbl_area_result);
		tv.setText(FullAreaStr);
		builder.setCancelable(false)
				.setNeutralButton(R.string.BTN_SAVE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_CLOSE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		final AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});
		alert.show();
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						//OK, now save
						Globals.results.add(result);
						SurveyFile.WriteFile();
						//Now dismiss
						alert.dismiss();
					}
				}
		);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						//Now dismiss
						alert.dismiss();
					}
				}
		);
	}

	/**
	 * Closed-traverse closure: the user picks take-off and tie control points, which should
	 * coincide. Their coordinate difference is the misclosure, and closure is
	 * 100·misclosure/length, rounded to 3 decimals. For example, DX 0.03, DY 0.04, DZ 0 over a
	 * length of 500 gives misclosure 0.05 and closure 0.01.
	 */
	public void closure_closed() {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_closure_closed, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		final Spinner lstTakeOffPt = (Spinner) dialogView.findViewById(R.id.spinnerTakeOffPt);
		final Spinner lstTiePt = (Spinner) dialogView.findViewById(R.id.spinnerTiePt);
		// Both spinners share one list of control point numbers, so every selection parses as an
		// int on Next.
		final String[] CpNumList = Globals.records.getControlPointList(true);
		ArrayAdapter<String> adapterTakeOffPt = new ArrayAdapter<String>(this, R.layout.spinner_point_number_item, CpNumList);
		lstTakeOffPt.setAdapter(adapterTakeOffPt);
		ArrayAdapter<String> adapterTiePt = new ArrayAdapter<String>(this, R.layout.spinner_point_number_item, CpNumList);
		lstTiePt.setAdapter(adapterTiePt);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblPointNumberCaption);
		tv.setText(getString(R.string.MNU_CLOSEDTRAVERSE) + "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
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
				// The tie point defaults to the last entry in the list, so a typical
				// take-off-to-latest pair needs no change.
				if (CpNumList.length > 1) {
					lstTiePt.setSelection(CpNumList.length - 1);
				}
			}
		});
		alert.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
					iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
					//Check for equality
					if (iTakeOffPt == iTiePt) {
						Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();	
						return ;
					}
					//Now dismiss
					alert.dismiss();
					Record recTakeOffPt = Globals.records.getRecordByPointNumber(iTakeOffPt);
					Record recTiePt = Globals.records.getRecordByPointNumber(iTiePt);
					double DX = recTiePt.X - recTakeOffPt.X;
					double DY = recTiePt.Y - recTakeOffPt.Y;
					double DZ = recTiePt.Z - recTakeOffPt.Z;
					double Length = Globals.records.TravLength(iTakeOffPt, iTiePt);
					double dMisTie = Math.sqrt(Math.pow(DX, 2) + Math.pow(DY, 2) + Math.pow(DZ, 2));
					// 100/(Length/dMisTie) is the misclosure as a percentage of traverse length;
					// the ×1000 round and ÷1000 keep 3 decimals.
					double dClosure = 100 / (Length / dMisTie);
					dClosure = (Math.round(dClosure * 1000));
					dClosure = dClosure / 1000;
					show_closure_result(getString(R.string.MNU_CLOSEDTRAVERSE), iTakeOffPt, iTiePt, DX, DY, DZ, Length, dMisTie, dClosure);
				}
			}
		);
	}

	/**
	 * Open-traverse closure: the tie point's computed coordinates are compared with known X, Y and
	 * Z typed by the user, which default to 0.0. The take-off point only bounds the traverse
	 * length. The maths matches closure_closed.
	 */
	public void closure_open() {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_closure_open, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		final Spinner lstTakeOffPt = (Spinner) dialogView.findViewById(R.id.spinnerTakeOffPt);
		final Spinner lstTiePt = (Spinner) dialogView.findViewById(R.id.spinnerTiePt);
		final VEditText txtX = (VEditText) dialogView.findViewById(R.id.txtX);
		txtX.setValueAsDouble(0.0);
		final VEditText txtY = (VEditText) dialogView.findViewById(R.id.txtY);
		txtY.setValueAsDouble(0.0);
		final VEditText txtZ = (VEditText) dialogView.findViewById(R.id.txtZ);
		txtZ.setValueAsDouble(0.0);
		final String[] CpNumList = Globals.records.getControlPointList(true);
		final ArrayAdapter<String> adapterTakeOffPt = new ArrayAdapter<String>(this, R.layout.spinner_point_number_item, CpNumList);
		lstTakeOffPt.setAdapter(adapterTakeOffPt);
		final ArrayAdapter<String> adapterTiePt = new ArrayAdapter<String>(this, R.layout.spinner_point_number_item, CpNumList);
		lstTiePt.setAdapter(adapterTiePt);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblPointNumberCaption);
		tv.setText(getString(R.string.MNU_OPENTRAVERSE) + "\r\n" + Integer.toString(Globals.cFile.MaxPointNumber()) + " " + getString(R.string.TXT_POINTS));
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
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
				if (CpNumList.length > 1) {
					lstTiePt.setSelection(CpNumList.length - 1);
				}
			}
		});
		alert.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					iTakeOffPt = Integer.parseInt(lstTakeOffPt.getSelectedItem().toString());
					iTiePt = Integer.parseInt(lstTiePt.getSelectedItem().toString());
					//Check for equality
					if (iTakeOffPt == iTiePt) {
						Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();	
						return ;
					}
					// All three coordinates must be valid; otherwise Next leaves the dialog open
					// without a message.
					if (txtX.isValid() && txtY.isValid() && txtZ.isValid()) {
						alert.dismiss();
						Record recTiePt = Globals.records.getRecordByPointNumber(iTiePt);
						double DX = recTiePt.X - txtX.getValueAsDouble();
						double DY = recTiePt.Y - txtY.getValueAsDouble();
						double DZ = recTiePt.Z - txtZ.getValueAsDouble();
						double Length = Globals.records.TravLength(iTakeOffPt, iTiePt);
						double dMisTie = Math.sqrt(Math.pow(DX, 2) + Math.pow(DY, 2) + Math.pow(DZ, 2));
						double dClosure = 100 / (Length / dMisTie);
						dClosure = (Math.round(dClosure * 1000));
						dClosure = dClosure / 1000;
						show_closure_result(getString(R.string.MNU_OPENTRAVERSE), iTakeOffPt, iTiePt, DX, DY, DZ, Length, dMisTie, dClosure);
					}
				}
			}
		);
	}

	/**
	 * Volume needs at least 3 records; with fewer, the menu choice does nothing.
	 */
	public void start_volume() {
		if (Globals.records.size() < 3) {
			return;
		}
		Intent intentVolume = new Intent(this, ActivityVolumeSetup.class);
		intentVolume.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentVolume);
	}
	
	/**
	 * First step of point-to-line: asks for point A, the point to project. A value of 0 from
	 * getValueAsInt leaves the dialog open silently, and an unknown number shows an error.
	 */
	public void point_to_line1(View v) {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});		
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
							}
						});
		final AlertDialog alert = builder.create();
		//Do it this way, so we can modify button look and feel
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
		tv.setText(getString(R.string.TXT_POINTTOLINE));
		tvlbl.setText(getString(R.string.CAP_POINT));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					//Get the entered point number
					calcPoint1 = txtPointNumber.getValueAsInt();
					if (calcPoint1 != 0) {
						if (Globals.records.isValidPointNumber(calcPoint1)) {
							//Now dismiss
							alert.dismiss();
							point_to_line2();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();	
						}
					}
				}
			}
		);
	}

	/**
	 * Second step: asks for B, the first point of the line, which must differ from A.
	 */
	public void point_to_line2() {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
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
		tv.setText(getString(R.string.TXT_POINTTOLINE));
		tvlbl.setText(getString(R.string.CAP_FIRSTLINEPOINT));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					//Get the entered point number
					calcPoint2 = txtPointNumber.getValueAsInt();
					if (calcPoint2 != 0) {
						if (Globals.records.isValidPointNumber(calcPoint2)) {
							if (calcPoint1 != calcPoint2) {
								//Now dismiss
								alert.dismiss();
								point_to_line3();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		);
	}

	/**
	 * Third step: asks for C, the second line point, which must differ from A and B. It then
	 * projects A onto segment BC. The projection r = ((A−B)·(C−B))/|C−B|² must lie in 0..1, and
	 * the foot of the perpendicular is B + r(C−B). For example, B (0,0,0), C (10,0,0) and A
	 * (4,3,0) give r = 40/100 = 0.4, a foot at (4,0,0), and a distance of 3.
	 */
	public void point_to_line3() {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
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
		tv.setText(getString(R.string.TXT_POINTTOLINE));
		tvlbl.setText(getString(R.string.CAP_SECONDLINEPOINT));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					//Get the entered point number
					calcPoint3 = txtPointNumber.getValueAsInt();
					if (calcPoint3 != 0) {
						if (Globals.records.isValidPointNumber(calcPoint3)) {
							if (calcPoint1 != calcPoint3 && calcPoint2 != calcPoint3) {
								//Here we have a third point, so let's calculate the projection of the point on the line.
								//A - the point we want to locate nearest on the line
								//B - first point on the line
								//C - second point on the line
								Record recA = Globals.records.getRecordByPointNumber(calcPoint1);
								Record recB = Globals.records.getRecordByPointNumber(calcPoint2);
								Record recC = Globals.records.getRecordByPointNumber(calcPoint3);
								//We start from the origin point A
								cOriginShot = new Shot();
								cResultShot = new Shot();
								cOriginShot.X = (recA.X);
								cOriginShot.Y = (recA.Y);
								cOriginShot.Z = (recA.Z);
								//Line length
								Double dLine = Math.sqrt(Math.pow(recC.X - recB.X, 2) + Math.pow(recC.Y - recB.Y,
													   2) + Math.pow(recC.Z - recB.Z, 2));
								//This is the parametric value that describes the intersection
								Double r = ((recA.X - recB.X) * (recC.X - recB.X) + (recA.Y -
											 recB.Y) * (recC.Y - recB.Y) + (recA.Z -
											 recB.Z) * (recC.Z - recB.Z)) / Math.pow(dLine, 2);
								//Quick validity test - 0 <= r <= 1;
								if (r < 0 | r > 1) {
									Toast.makeText(getApplicationContext(), getString(R.string.ERR_GEOMETRYERROR), Toast.LENGTH_LONG).show();
									return ;
								}
								//Now dismiss
								alert.dismiss();
								cResultShot.X = (recB.X + r * (recC.X - recB.X));
								cResultShot.Y = (recB.Y + r * (recC.Y - recB.Y));
								cResultShot.Z = (recB.Z + r * (recC.Z - recB.Z));
								// cResultShot holds the foot and cOriginShot holds A;
								// show_distance_result reads SD, AZ, INC, HD and VD from
								// cResultShot after this call.
								cResultShot.CalcSD(cOriginShot);
								String info = getString(R.string.TXT_FROMPOINT) + " " + Integer.toString(calcPoint1) 
												+ " " + getString(R.string.TXT_TOLINEDEFINEDBYPOINTS) + " " +
												Integer.toString(calcPoint2) + " " + getString(R.string.TXT_AND) + " " +
												Integer.toString(calcPoint3);
								show_distance_result(getString(R.string.MNU_POINTTOLINE), info);

							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		);
	}

	/**
	 * First step of point-to-point: stores the chosen point's coordinates in cOriginShot before
	 * moving on, so step two measures from it.
	 */
	public void point_to_point1(View v) {
		final LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		final View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		final TextView tvCaption = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		final TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});	
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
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
		tvCaption.setText(getString(R.string.TXT_POINTTOPOINT));
		tvlbl.setText(getString(R.string.CAP_FIRSTPOINT));
		final View vButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		vButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					//Get the entered point number
					calcPoint1 = txtPointNumber.getValueAsInt();
					if (calcPoint1 != 0) {
						//Validity Check the entered point number
						if (Globals.records.isValidPointNumber(calcPoint1)) {
							Record cPoint1 = Globals.records.getRecordByPointNumber(calcPoint1);
							cOriginShot = new Shot();
							cOriginShot.X = (cPoint1.X);
							cOriginShot.Y = (cPoint1.Y);
							cOriginShot.Z = (cPoint1.Z);
							//OK, now get point 2
							//Now dismiss
							alert.dismiss();
							point_to_point2();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();	
						}
					}
				}
			}
		);
	}

	/**
	 * Second step: the second point must exist and differ from the first. Its coordinates go into
	 * cResultShot, and CalcSD is run against the origin before the result dialog is shown.
	 */
	public void point_to_point2() {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		builder.setCancelable(false)
				.setNegativeButton(R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_NEXT,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Handled by the click listener set after show(), so the dialog can stay open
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
		tv.setText(getString(R.string.TXT_POINTTOPOINT));
		tvlbl.setText(getString(R.string.CAP_SECONDPOINT));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View dialog) {
					//Get the entered point number
					calcPoint2 = txtPointNumber.getValueAsInt();
					if (calcPoint2 != 0) {
						//Validity Check the entered point number
						if (Globals.records.isValidPointNumber(calcPoint2)
								&& calcPoint1 != calcPoint2) {
									Record cPoint = Globals.records.getRecordByPointNumber(calcPoint2);
									cResultShot = new Shot();
									cResultShot.X = (cPoint.X);
									cResultShot.Y = (cPoint.Y);
									cResultShot.Z = (cPoint.Z);
									cResultShot.CalcSD(cOriginShot);
									//Now dismiss
									alert.dismiss();
									String info = getString(R.string.TXT_FROMPOINT) + " " + Integer.toString(calcPoint1)
											+ getString(R.string.TXT_TOPOINT) + " " + Integer.toString(calcPoint2);
									show_distance_result(getString(R.string.MNU_POINTTOPOINT), info);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();    						
						}
					}
				}
			}
		);
	}

	/**
	 * Shows the SD, angle, inclination, HD and VD held in cResultShot. The saved Result joins the
	 * info line and these values with "~" separators, while the dialog shows each value in its own
	 * field.
	 */
	private void show_distance_result(String Caption, String info) {
		final Result result = new Result();
		result.Caption = Caption;
		result.Value = info + "~" + getString(R.string.TXT_SDEQUALS) + " " +
		Utilities.FormatNum(cResultShot.SD) + "~" + getString(R.string.TXT_ANGLEEQUALS) + " " +
		Utilities.FormatNum(cResultShot.AZ) + "~" + getString(R.string.TXT_INCEQUALS) + " " +
		Utilities.FormatNum(cResultShot.INC) + "~" + getString(R.string.TXT_HDEQUALS) + " " +
		Utilities.FormatNum(cResultShot.HD()) + "~" + getString(R.string.TXT_VDEQUALS) + " " +
		Utilities.FormatNum(cResultShot.VD());
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_calc_result, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		builder.setCancelable(false)
				.setNeutralButton(R.string.BTN_SAVE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_CLOSE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		final AlertDialog alert = builder.create();
		TextView tv = (TextView) dialogView.findViewById(R.id.calc_result_sd);
		tv.setText(Utilities.FormatNum(cResultShot.SD));
		tv = (TextView) dialogView.findViewById(R.id.calc_result_angle);
		tv.setText(Utilities.FormatNum(cResultShot.AZ));
		tv = (TextView) dialogView.findViewById(R.id.calc_result_inc);
		tv.setText(Utilities.FormatNum(cResultShot.INC));
		tv = (TextView) dialogView.findViewById(R.id.calc_result_hd);
		tv.setText(Utilities.FormatNum(cResultShot.HD()));
		tv = (TextView) dialogView.findViewById(R.id.calc_result_vd);
		tv.setText(Utilities.FormatNum(cResultShot.VD()));
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});
		alert.show();
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						Globals.results.add(result);
						SurveyFile.WriteFile();
						//Now dismiss
						alert.dismiss();
					}
				}
		);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						//Now dismiss
						alert.dismiss();
					}
				}
		);
	}

	/**
	 * Shows a closure result and offers to save it. The ratio is shown as 1:(Length/ClosureDist)
	 * followed by the percentage in brackets. For example, 500 / 0.05 gives 1:10000 (0.01).
	 */
	private void show_closure_result(String Caption, int TakeOffPt, int TiePt, double DX, double DY,
									 double DZ, double Length, double ClosureDist, double ClosureRatio) {
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_closure_result, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.closure_result_takeoff);
		tv.setText(Integer.toString(TakeOffPt));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_tie);
		tv.setText(Integer.toString(TiePt));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_dx);
		tv.setText(Utilities.FormatNum(DX));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_dy);
		tv.setText(Utilities.FormatNum(DY));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_dz);
		tv.setText(Utilities.FormatNum(DZ));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_mistie);
		tv.setText(Utilities.FormatNum(ClosureDist));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_distance);
		tv.setText(Utilities.FormatNum(Length));
		tv = (TextView) dialogView.findViewById(R.id.closure_result_ratio);
		// Length/ClosureDist is the same ratio the caller rounded as a percentage, shown here in
		// the 1:N form.
		double d = Length / ClosureDist;
		tv.setText("1:" + Utilities.FormatNum(d) + " (" + Utilities.FormatNum(ClosureRatio ,3) + ")");
		String info = getString(R.string.TXT_STARTPOINTEQUALS) + " " + Integer.toString(TakeOffPt) + "~"
			+ getString(R.string.TXT_ENDPOINTEQUALS) + " " + Integer.toString(TiePt) + "~dX = " +
			Utilities.FormatNum(DX) + "~dY = " + Utilities.FormatNum(DY) + "~" + "dZ = " + 
            Utilities.FormatNum(DZ) + "~" + getString(R.string.TXT_MISTIE) + " = " +
            Utilities.FormatNum(ClosureDist) + "~" + getString(R.string.TXT_DISTANCE) + " = " +
            Utilities.FormatNum(Length) + "~" + getString(R.string.TXT_CLOSURERATIO) + " = 1:" +
            Utilities.FormatNum(d) + " (" + Utilities.FormatNum(ClosureRatio, 3) + ")";
        final Result result = new Result();
        result.Caption = Caption;
        result.Value = info;
        builder.setCancelable(false)
				.setNeutralButton(R.string.BTN_SAVE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.BTN_CLOSE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View dialog) {
        				Globals.results.add(result);
        				SurveyFile.WriteFile();
        				//Now dismiss
        				alert.dismiss();
        			}
        		}
        );
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View dialog) {
        				//Now dismiss
        				alert.dismiss();
        			}
        		}
        );
	}

	/**
	 * Opens the dialog used to shoot a new control point. It has only a Cancel button: the dialog
	 * closes either through Cancel or when recieve_laser_data accepts a reading and opens the
	 * finish dialog. Traverse is set only after the dialog is shown, so readings take the traverse
	 * path only once it is on screen.
	 */
	public void rae_traverse_start(View v) {

		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		final View dialogView = inflater.inflate(R.layout.dialog_traverse_start, null);
		Utilities.set_icon_images(dialogView);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		txtTraverseTH = (VEditText) dialogView.findViewById(R.id.txtTraverseTH);
		txtTraverseNote = (VEditText) dialogView.findViewById(R.id.txtTraverseNote);
		//Keep the dialog's fire button so fire_laser can update it
		ivFireButtonTraverse = (ImageView) dialogView.findViewById(R.id.btn_rtp_fire);
		builder.setView(dialogView);
		builder.setCancelable(false)
		.setNegativeButton(R.string.BTN_CANCEL,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LaserData.Traverse = false;
				ivFireButtonTraverse = null;
				rae_start_new_record();
				//Hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);					
			}
		});
		alertTraverseStart = builder.create();
		alertTraverseStart.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
				alertTraverseStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});
		alertTraverseStart.show();
		
		// Views inside an AlertDialog can be looked up only after show(), which is why the pointer
		// buttons are hidden here.
		alertTraverseStart.findViewById(R.id.btn_pointer_on).setVisibility(View.GONE);
		alertTraverseStart.findViewById(R.id.btn_pointer_off).setVisibility(View.GONE);
		
		txtTraverseTH.setValueAsDouble(Globals.cFile.TraverseTH);
		LaserData.Traverse = true;
	}

	/**
	 * Second traverse step: asks for the instrument height at the new station. OK with a valid
	 * height turns the pending record into a control point, adds it, and makes it the current CP1.
	 * Cancel drops the reading and leaves traverse mode.
	 */
	private void rae_traverse_finish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_rae_traverse_finish, null);
		Utilities.set_icon_images(dialogView); 
		builder.setView(dialogView);

		txtTraverseIH = (VEditText) dialogView.findViewById(R.id.txtTraverseIH);
		txtTraverseIH.setValueAsDouble(LaserData.InstHT);
		builder.setCancelable(false)
		.setNegativeButton(R.string.BTN_CANCEL,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LaserData.Traverse = false;
				ivFireButtonTraverse = null;
				rae_start_new_record();
			}
		})
		.setPositiveButton(R.string.BTN_OK,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Handled by the click listener set after show(), so the dialog can stay open
			}
		});
		alertTraverseFinish = builder.create();
		alertTraverseFinish.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
				alertTraverseFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
				alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});
		alertTraverseFinish.show();
		alertTraverseFinish.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						if (txtTraverseIH.isValid()) {
							LaserData.InstHT = txtTraverseIH.getValueAsDouble();
							Globals.cFile.InstHT = LaserData.InstHT;
							Globals.record.feature.Type = Feature.Mode.Point;
							// A record that is already a control point keeps its number; only a
							// side shot gets a newly allocated CP.
							if (Globals.record.CpNum == 0) {
								Globals.record.CpNum = Globals.cFile.AllocateCP();
							}
							// CP1 is read before it changes at the end, so the new point hangs
							// from the station it was shot from.
							Globals.record.CP1 = Globals.cFile.CP1;
							Globals.record.PointNumber = Globals.cFile.AllocatedPointNumber();
							Globals.record.Orientation = Record.OrientationType.Fore;
							// The reference azimuth is the back azimuth to the previous station.
							// If Get180 and Get360 return 180 and 360, a shot AZ of 30 with a
							// station reference of 100 gives (30+100+180) % 360 = 310.
							Double dRefAZ = (Globals.record.Shot1.AZ + Globals.records.CPRecord(Globals.record.CP1).getRefAZ() + Trig.Get180()) % Trig.Get360();
							Globals.record.setRefAZ(dRefAZ);
							Globals.record.CalcXYZ();
							Globals.records.add(Globals.record);
							// CP1 moves only after the record is stored, so every later shot is
							// measured from the new station.
							Globals.cFile.CP1 = Globals.record.CpNum;
							LaserData.Traverse = false;
							ivFireButtonTraverse = null;
							alertTraverseFinish.dismiss();
							SurveyFile.WriteFile();
							rae_start_new_record();
						}
					}
				}
		);
	}

	/**
	 * Lets the user occupy an existing point as the new station. The point must belong to the same
	 * tree as the current station, as tested through ENroot and ENrelated. A confirmation message
	 * tells the user what to zero the encoder on. OK then makes the point a control point, if it
	 * is not one yet, and switches CP1 to it.
	 */
	public void rae_new_cp1(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		final View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null); 
		Utilities.set_icon_images(dialogView);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		// Pre-fills the last record's number and puts the cursor after it, so the common case is
		// one tap on Next.
		txtPointNumber .setText(Globals.records.LastRecord().PointNumberString());
		txtPointNumber.setSelection(txtPointNumber.getText().length());
		txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});		
		builder.setCancelable(false)
		.setNegativeButton(R.string.BTN_CANCEL,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setPositiveButton(R.string.BTN_NEXT,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Handled by the click listener set after show(), so the dialog can stay open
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
		tv.setText(getString(R.string.CAP_TRAVERSETOPOINT));
		tvlbl.setText(getString(R.string.CAP_POINT));

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
            public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
		});
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
		        @Override
		        public void onClick(View dialog) {
		        	traverseToPointNumber = txtPointNumber.getValueAsInt();
		        	if (traverseToPointNumber != 0) {
		        		if (Globals.records.isValidPointNumber(traverseToPointNumber)) {
		        			// The root of the current station's point is found first; a point not
		        			// related to that root gives the resection error.
		        			int rootpoint = Globals.records.ENroot(Globals.records.CPRecord(Globals.cFile.CP1).PointNumber);
		        			if (Globals.records.ENrelated(rootpoint, traverseToPointNumber)) {
		        				alert.dismiss();
				        		// Globals.record now refers to the stored record, so the CpNum and
				        		// RefAZ set on OK change that record in place.
				        		Globals.record = Globals.records.getRecordByPointNumber(traverseToPointNumber);
				        		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
				        		// Point 1 gets the original-reference message; any other point is
				        		// told to zero on its own parent station's point number.
				        		String msg = getString(Globals.record.PointNumber != 1 ?
				        								R.string.TXT_ZEROENCODERONPOINT :
				        								R.string.TXT_ZEROENCODERONORIGINALREFERENCE);
				        		builder.setMessage(Globals.record.PointNumber != 1 ? 
				        						   msg + " " + Integer.toString(Globals.records.CPRecordPointNumber(Globals.record.CP1)) :
				        						   msg);
				        		builder.setPositiveButton(R.string.BTN_OK,
				        		new DialogInterface.OnClickListener() {
				        			public void onClick(DialogInterface dialog, int id) {
				        				if (Globals.record.CpNum == 0) {
				        					Globals.record.CpNum = Globals.cFile.AllocateCP();
				        					// Same back-azimuth rule as rae_traverse_finish,
				        					// reduced into one turn by repeated subtraction
				        					// instead of %.
				        					Double calci = Globals.record.Shot1.AZ + Globals.records.CPRecord(Globals.record.CP1).getRefAZ() + Trig.Get180();
				        					while (calci >= Trig.Get360()) {
				        						calci -= Trig.Get360();
				        					}
				        					Globals.record.setRefAZ(calci);
				        				}
				        				// Recalculate runs before CP1 changes, so coordinates
				        				// reflect the new reference azimuth first.
				        				Globals.records.Recalculate();
				        				Globals.cFile.CP1 = Globals.record.CpNum;
				        				rae_start_new_record();
				        			}
				        		});
				        		AlertDialog confirm = builder.create();
				        		final AlertDialog finalConfirm = confirm; 
								confirm.setOnShowListener(new DialogInterface.OnShowListener() {
									@Override
									public void onShow(DialogInterface dialog) {
										finalConfirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
										finalConfirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
									}
								});
				        		confirm.show();
		        			} else {
		        				Toast.makeText(getApplicationContext(), getString(R.string.ERR_CANNOTOCCUPYPOINTFROMPREVIOUSRESECTION),Toast.LENGTH_LONG).show();
		        			}
		        		} else {
		        			Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
		        		}
		        	}
		        }
		    }
		);
	}

	/**
	 * Opens the camera screen; blocked while a reshoot or traverse is pending.
	 */
	public void take_picture(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		Intent intentDialogCamera = new Intent(RAE_shotscreen.this, DialogCamera.class);
		startActivity(intentDialogCamera);
	}

	/**
	 * Asks for a point number to delete, pre-filled with the last record's number. Point 1 and
	 * unknown numbers are rejected with an error and the dialog stays open. A valid number goes on
	 * to finish_point_delete for confirmation.
	 */
	public void delete_point(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_point_number_prompt, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
		TextView tv = (TextView) dialogView.findViewById(R.id.lblShootNewCPcaption);
		TextView tvlbl = (TextView) dialogView.findViewById(R.id.lblPointNumber);
		final VEditText txtPointNumber = (VEditText) dialogView.findViewById(R.id.txtPointNumber);
		txtPointNumber.setText(Globals.records.LastRecord().PointNumberString());
		txtPointNumber.setSelection(txtPointNumber.getText().length());
		txtPointNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});		
		builder.setCancelable(false)
 		.setNegativeButton(R.string.BTN_CANCEL,
 		new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);					
 	 		}
 		})
 		.setPositiveButton(R.string.BTN_NEXT,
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
		tv.setText(getString(R.string.CAP_DELETEPOINT));
		tvlbl.setText(getString(R.string.CAP_POINT));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						doomedPointNumber = txtPointNumber.getValueAsInt();
						if ((!Globals.records.isValidPointNumber(doomedPointNumber))
							 | (doomedPointNumber < 2)) {
							Toast.makeText(getApplicationContext(), getString(R.string.ERR_INVALIDPOINTNUMBER), Toast.LENGTH_LONG).show();
						} else {
							alert.dismiss();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);								
							finish_point_delete();
						}
					}
				}
		);
	}

	/**
	 * Confirms and performs the delete. Read-only points are refused. Globals.record and
	 * Globals.PDRecIdx are set before the delete call, which takes no arguments. A control point
	 * at an index other than records.size() gets the control-point warning text.
	 */
	private void finish_point_delete() {
		if (Globals.records.getRecordByPointNumber(doomedPointNumber).ReadOnly) {
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
			return ;
		}
		Globals.record = Globals.records.getRecordByPointNumber(doomedPointNumber);
		Globals.PDRecIdx = Globals.records.getPDRecIDX(doomedPointNumber);
		String sPrompt;
		if (Globals.record.CpNum != 0) {
			sPrompt = Globals.PDRecIdx != Globals.records.size() ?
				getString(R.string.QRY_DELETECONTROLPOINT) :
				getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);
		} else {
			sPrompt = getString(R.string.QRY_DELETEPOINT) + " " + Globals.record.PointNumberString() + getString(R.string.QRY_QUESTIONMARK);
		}
		LayoutInflater inflater = LayoutInflater.from(RAE_shotscreen.this);
		View dialogView = inflater.inflate(R.layout.dialog_confirm_yes_no, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(RAE_shotscreen.this);
		builder.setView(dialogView);
 		TextView tv = (TextView) dialogView.findViewById(R.id.txtConfirmPrompt);
		builder.setCancelable(false)
 		.setNegativeButton(R.string.BTN_CANCEL,
 		new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);									
 	 		}
 		})
 		.setPositiveButton(R.string.BTN_OK,
 		new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				//Handled by the click listener set after show(), so the dialog can stay open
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
		tv.setText(sPrompt);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View dialog) {
						//OK, lets delete!
						alert.dismiss();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);					
						// After deleting, the feature hash is rebuilt and a fresh record replaces
						// Globals.record, which still referred to the deleted point.
						SurveyFile.rae_delete_point_by_pdrecidx();
						HashSupport.HashRefresh();
						rae_start_new_record();
					}
				}
		);
	}

	/**
	 * Arms a reshoot of the last stored record. Resection surveys need at least 4 records, and
	 * read-only records are refused. Globals.record becomes the stored object itself, so the next
	 * reading's Shot1 values land on it in recieve_laser_data. For example, with 10 records
	 * PDRecIdx becomes 9.
	 */
	public void reshoot_last_shot(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		//If the survey is Resection, confirm we can delete the record
		if (Globals.cFile.Resection) {
			if (Globals.records.size() < 4) {
				Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (Globals.records.LastRecord().ReadOnly) {
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_POINTISPROTECTED), Toast.LENGTH_LONG).show();
			return;
		}
		//Allow the user to reshoot the last record
		Globals.PDRecIdx = Globals.records.size() - 1;
		Globals.record = Globals.records.get(Globals.PDRecIdx);
		//Set our reshoot flag
		LaserData.Reshoot = true;
		//Call the Refresher
		rae_refresh_shot_screen();
	}

	/**
	 * Enters traverse mode directly without the start dialog; rae_start_new_record then shows the
	 * shoot-to-new-CP prompt and the traverse target height.
	 */
	public void traverse(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		LaserData.Traverse = true;
		rae_start_new_record();
	}

	/**
	 * Opens the feature editor only when at least one feature is indexed; otherwise a toast is
	 * shown.
	 */
	public void edit_feature(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		if (HashSupport.getFeatureCount() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_NOFEATURES), Toast.LENGTH_LONG).show();
			return;
		}
		if (HashSupport.getFeatureCount() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_NOFEATURES), Toast.LENGTH_LONG).show();
			return;
		} else {
			startActivityForResult(new Intent(this, Dialog_Edit_Feature.class), 0);
		}
	}

	/**
	 * Point series editing needs at least 2 records.
	 */
	public void edit_pt_series(View v) {
		if (LaserData.Reshoot || LaserData.Traverse) {
			return;
		}
		if (Globals.records.size() < 2) {
			Toast.makeText(getApplicationContext(), getString(R.string.ERR_ONLYONEPOINTRECORDED), Toast.LENGTH_LONG).show();
			return;
		}
		startActivityForResult(new Intent(this, Dialog_Edit_Pt_Series.class), 0);
	}

	public void zoom_in(View v) {
		Globals.zmap.zoomIn();
	}

	public void zoom_out(View v) {
		Globals.zmap.zoomOut();
	}

	/**
	 * Resets the zoom to a scale factor of 1 and redraws, without changing anything else about the
	 * view.
	 */
	public void zoom_all(View v) {
		Globals.zmap.scaleFactor = 1.f;
		Globals.zmap.invalidate();
	}

	/**
	 * Inflates the shot screen menu and sets its icons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Apply the menu defined in the xml
		getMenuInflater().inflate(R.menu.menu_shotscreen, menu);
		Utilities.set_menu_icons(menu);
		return true;
	}

	/**
	 * Runs on each invalidateOptionsMenu and shows the current laser connection state on the
	 * status item when it exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mnuitem = menu.findItem(R.id.action_laser_status);
		if (mnuitem != null) {
			Utilities.set_menuitem_resource(mnuitem, LaserData.getLaserStatusIconName());
		}
		return true;
	}

	/**
	 * Every item goes through the shared helper first and then to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Call the handler in the common helper class
		ActionBarOptionsHelper.handleOnItemSelected(this, getSupportFragmentManager(), item);
		return super.onOptionsItemSelected(item);
	}
}
