/*
 * Lets the user set instrument height, origin or CP1 height, and target or CP2 height on every
 * record of one chosen feature, or open the point-order screen for that feature. onCreate fills
 * the feature spinner, pre-fills the three height fields from LaserData, and relabels or hides
 * rows to suit the survey method in Globals.cFile. Submit builds a confirmation prompt from the
 * checked boxes. On OK it writes the heights into Shot1/Shot2 of the matching records in
 * Globals.records, recalculates, saves the file and returns. getSupportParentActivityIntent picks
 * the shot screen for the survey method and is used by Up, cancel and submit.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class Dialog_Edit_Feature extends AppCompatActivity {

	/**
	 * Each height field pairs with the checkbox of the same suffix, and a height is applied only
	 * when its box is checked.
	 */
	VEditText txtIH, txtOTH, txtTH;
	ArrayAdapter<String> deviceAdapter_features;
	/**
	 * Backing array of the spinner adapter; the selected spinner position indexes it directly in
	 * both button handlers.
	 */
	String[] featurenames;
	Spinner spinner_features;
	CheckBox chkIH, chkOTH, chkTH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_edit_feature);
		Utilities.set_icon_images(findViewById(R.id.dialog_edit_feature));

		spinner_features = (Spinner) findViewById(R.id.edit_feature_spinner);
        featurenames=Utilities.getFeatureNames(getApplicationContext());
        deviceAdapter_features = new ArrayAdapter<String>(Dialog_Edit_Feature.this,
                R.layout.spinner_item, featurenames);
        deviceAdapter_features.setDropDownViewResource(R.layout.spinner_item);
        spinner_features.setAdapter(deviceAdapter_features);

		chkIH = (CheckBox)findViewById(R.id.chkIH);
		txtIH = (VEditText) findViewById(R.id.edit_feature_instht);
		// Fields start at the current LaserData heights, so an unedited checked field reapplies
		// those values.
		txtIH.setValueAsDouble(LaserData.InstHT);

		chkOTH = (CheckBox)findViewById(R.id.chkOTH);
		txtOTH=(VEditText)findViewById(R.id.edit_feature_origin_targetht);
		txtOTH.setValueAsDouble(LaserData.RefHeight);

		chkTH = (CheckBox)findViewById(R.id.chkTH);
		txtTH=(VEditText)findViewById(R.id.edit_feature_targetht);
		txtTH.setValueAsDouble(LaserData.TargetHT);

		// stRadialTP has no case here, so its prompts and origin row stay as the layout defines
		// them; submit still ignores the origin value for it, because bOTH requires baseline or
		// range-range.
		switch (Globals.cFile.SurveyMethod) {
			case stBaseline:
				((TextView)findViewById(R.id.edit_feature_origin_prompt)).setText(R.string.CAP_ORIGINHT);
				((TextView)findViewById(R.id.edit_feature_th_prompt)).setText(R.string.CAP_FEATUREHT);
				break;
			case stRadialAE:
			case stRadialAZ:
				// Radial methods have a single shot, so there is no origin height to edit.
				findViewById(R.id.dialog_edit_feature_origin_row).setVisibility(View.GONE);
				((TextView)findViewById(R.id.edit_feature_th_prompt)).setText(R.string.CAP_TARGETHT);
				break;
			case stRangeRange:
				((TextView)findViewById(R.id.edit_feature_origin_prompt)).setText(R.string.CAP_CP1TH);
				((TextView)findViewById(R.id.edit_feature_th_prompt)).setText(R.string.CAP_CP2TH);
				break;
		}

		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public Intent getSupportParentActivityIntent() {
		// ActivityMain is returned only when the survey method matches none of the cases below.
		Intent intent=new Intent(this, ActivityMain.class);
		switch(Globals.cFile.SurveyMethod){
			case stBaseline:
				intent=new Intent(this,BL_shotscreen.class);
				break;
			case stRadialAE:
				intent=new Intent(this,RAE_shotscreen.class);
				break;
			case stRadialAZ:
				intent=new Intent(this,RAZ_shotscreen.class);
				break;
			case stRangeRange:
				intent=new Intent(this,RR_shotscreen.class);
				break;
			case stRadialTP:
				intent=new Intent(this,RTP_shotscreen.class);
				break;
		}
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up starts the method's shot screen explicitly rather than using default up navigation.
		if (id == android.R.id.home) {
			startActivity(getSupportParentActivityIntent());
			return true;
		}

		ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
		return super.onOptionsItemSelected(item);
	}

    /**
     * Opens point-order adjustment only for a feature with at least three records.
     */
    public void btn_adjust_click(View view){

		String sFeatureName;
		String sFeatureType="";
		String line;
		int pointcount=0;
		Record record;

		line = featurenames[spinner_features.getSelectedItemPosition()];
		// The name is the text from two characters after the first colon, e.g. "3: Wall" has the
		// colon at 1, so substring(3) gives "Wall".
		sFeatureName = line.substring(line.indexOf(':') + 2);
		// Index 0 is skipped. The feature type comes from the last matching record.
		for (int idx=1;idx<Globals.records.size();idx++) {
			record=Globals.records.get(idx);
			if (record.feature.Name.equals(sFeatureName)) {
				sFeatureType = record.feature.getModeString();
				pointcount++;
			}
		}

		// With two matching records the toast is shown and nothing opens.
		if (pointcount<3) {
			Toast.makeText(getApplicationContext(),R.string.ERR_FEATUREMUSTHAVEATLEAST3ORMOREPOINTS,Toast.LENGTH_LONG).show();
			return;
		}

        Intent i = new Intent(Dialog_Edit_Feature.this, DialogAdjustPointOrder.class);
        i.putExtra("FeatureName",sFeatureName);
        i.putExtra("FeatureType",sFeatureType);
        startActivity(i);

    }

	public void btn_cancel_click(View view) {

		Intent intent=getSupportParentActivityIntent();
		// CLEAR_TOP removes any activities above an existing instance of the shot screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	public void btn_submit_click(View view) {

		String line;
		String sFeatureName;

		Boolean bIH=chkIH.isChecked();
		// The origin (baseline) or CP1 (range-range) height; radial methods hide that row.
		Boolean bOTH=chkOTH.isChecked() & (Globals.cFile.SurveyMethod== SurveyFile.SurveyMethodType.stBaseline || Globals.cFile.SurveyMethod== SurveyFile.SurveyMethodType.stRangeRange);
		Boolean bTH=chkTH.isChecked();

		// An invalid value in any checked field stops the submit, and so does having no box
		// checked.
		if (bIH & !txtIH.isValid()) return;
		if (bOTH & !txtOTH.isValid()) return;
		if (bTH & !txtTH.isValid()) return;
		if (!bIH & !bOTH & !bTH) return;

		spinner_features = (Spinner) findViewById(R.id.edit_feature_spinner);
		line = featurenames[spinner_features.getSelectedItemPosition()];
		sFeatureName = line.substring(line.indexOf(':') + 2);

		String errmsg;
		// Baseline with IH and TH checked yields QRY_CONFIRMCHANGETO, then TXT_IH, TXT_COMMASPACE
		// and TXT_FEATURE, then QRY_FORALLPOINTSIN, the name and QRY_QUESTIONMARK.
		errmsg = getString(R.string.QRY_CONFIRMCHANGETO) + " ";
		if (bIH) {
			errmsg=errmsg+getString(R.string.TXT_IH);
			if (bTH | bOTH) {
				errmsg = errmsg + getString(R.string.TXT_COMMASPACE);
			}
		}
		if (bOTH) {
			errmsg=errmsg+getString((Globals.cFile.SurveyMethod == SurveyFile.SurveyMethodType.stBaseline)?R.string.TXT_ORIGIN:R.string.TXT_CP1);
		}
		// The target name is preceded by a separator only when the origin name comes before it.
		if (bTH) {
			// The label is TXT_FEATURE for baseline and TXT_CP2 for range-range; any other method
			// falls back to CAP_TARGETHT.
			errmsg=errmsg+ (bOTH?getString(R.string.TXT_COMMASPACE):"") +getString((Globals.cFile.SurveyMethod== SurveyFile.SurveyMethodType.stBaseline)?R.string.TXT_FEATURE:(Globals.cFile.SurveyMethod== SurveyFile.SurveyMethodType.stRangeRange)?R.string.TXT_CP2:R.string.CAP_TARGETHT);
		}
		errmsg=errmsg+" "+getString(R.string.QRY_FORALLPOINTSIN)+" "+sFeatureName;
		errmsg=errmsg+getString(R.string.QRY_QUESTIONMARK);

		LayoutInflater layoutinflater=LayoutInflater.from(Dialog_Edit_Feature.this);
		View confirmdialog_view=layoutinflater.inflate(R.layout.dialog_confirm_yes_no,null);
		AlertDialog.Builder builder=new AlertDialog.Builder(Dialog_Edit_Feature.this);
		builder.setView(confirmdialog_view);
		final TextView txtconfirmprompt=(TextView)confirmdialog_view.findViewById(R.id.txtConfirmPrompt);

		// Empty listeners only make both buttons exist; the real OK handler is attached after
		// show.
		builder
				.setCancelable(true)
				.setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		final AlertDialog alert = builder.create();
		// Button styling runs in onShow, once the dialog's buttons have been created.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Globals.LTIred);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

			}
		});
		alert.show();
		// The prompt text is set after show, on the view inflated into the dialog.
		txtconfirmprompt.setText(errmsg);
		// Replacing the positive button's click listener after show removes the builder's
		// automatic dismiss, so this handler dismisses the dialog itself.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();

				// The 0.0 defaults belong to unchecked fields, and those values are never written.
				Double instht=0.0;
				Double originht=0.0;
				Double targetht=0.0;

				if (bIH) {
					instht=txtIH.getValueAsDouble();
				}
				if (bOTH) {
					originht=txtOTH.getValueAsDouble();
				}
				if (bTH) {
					targetht=txtTH.getValueAsDouble();
				}

				// Each record is visited through Globals.record, which is left pointing at the
				// last record scanned.
				for (int idx=1;idx<Globals.records.size();idx++) {
					Globals.record = Globals.records.get(idx);
					if (Globals.record.feature.Name.equals(sFeatureName)) {
						// Two-shot methods put IH on both shots, origin or CP1 on Shot1's target
						// and target or CP2 on Shot2's target. Single-shot methods touch only
						// Shot1.
						switch(Globals.cFile.SurveyMethod) {
							case stBaseline:
								if (bIH) {
									Globals.record.Shot1.InstHt = instht;
									Globals.record.Shot2.InstHt = instht;
								}
								if (bOTH) {
									Globals.record.Shot1.TargetHt = originht;
								}
								if (bTH) {
									Globals.record.Shot2.TargetHt = targetht;
								}
								break;
							case stRadialAE:
							case stRadialAZ:
								if (bIH) {
									Globals.record.Shot1.InstHt = instht;
								}
								if (bTH) {
									Globals.record.Shot1.TargetHt = targetht;
								}
								break;
							case stRangeRange:
								if (bIH) {
									Globals.record.Shot1.InstHt = instht;
									Globals.record.Shot2.InstHt = instht;
								}
								if (bOTH) {
									Globals.record.Shot1.TargetHt = originht;
								}
								if (bTH) {
									Globals.record.Shot2.TargetHt = targetht;
								}
								break;
							case stRadialTP:
								if (bIH) {
									Globals.record.Shot1.InstHt = instht;
								}
								if (bTH) {
									Globals.record.Shot1.TargetHt = targetht;
								}
								break;
						}
					}
				}

				// Recalculation runs once after all edits, so derived values reflect the new
				// heights. A failed write only shows a toast, and navigation still proceeds.
				Globals.records.Recalculate();
				if (!SurveyFile.WriteFile()) {
					Toast.makeText(getApplicationContext(),R.string.ERR_SDCARDWRITEERROR,Toast.LENGTH_LONG).show();
				}

				// Returns to the method's shot screen and clears activities above it, the same as
				// cancel.
				Intent i=getSupportParentActivityIntent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}
		});

	}

}
