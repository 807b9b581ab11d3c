/*
 * Runs a missing-line calculation between two points shot from the same station. Each point has a
 * slope distance, inclination, azimuth and target height, either typed in or filled from laser
 * readings through recieve_laser_data. calculate turns both shots into XYZ against one shared
 * origin shot, then derives distance, angles, HD and VD between them into shotResult.
 * save_attribute appends the ticked results as attributes to an existing point record, writes the
 * survey file and returns to the parent screen. onResume clears every input and resets
 * bResultValid, so a save works only after a later successful calculate.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Attribute;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.Shot;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.LaserData;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogMissingLineRTP extends AppCompatActivity {

	private	ImageView	ivFireButton;

	/**
	 * Number of the existing point that saved results are attached to; it starts at
	 * Globals.cFile.MaxPointNumber().
	 */
	private	VEditText	txtPointNum;
	/**
	 * The two radio buttons pick which point the next laser reading fills; rb_click unchecks the
	 * other one.
	 */
	private	RadioButton	chkPoint1;
	private	VEditText	txt_ML_point1_SD;
	private	VEditText	txt_ML_point1_INC;
	private	VEditText	txt_ML_point1_AZ;
	private	VEditText	txt_ML_point1_TH;
	private	RadioButton	chkPoint2;
	private	VEditText	txt_ML_point2_SD;
	private	VEditText	txt_ML_point2_INC;
	private	VEditText	txt_ML_point2_AZ;
	private	VEditText	txt_ML_point2_TH;
	
	private	TableLayout	tbl_ML_results;
	private	TextView	txt_ML_result_SD;
	private	TextView	txt_ML_result_INC;
	private	TextView	txt_ML_result_AZ;
	private	TextView	txt_ML_result_HD;
	private	TextView	txt_ML_result_VD;
	
	private	VEditText	txt_ML_note;
	private	CheckBox	chk_ML_Note;
	private	CheckBox	chk_ML_SD;
	private	CheckBox	chk_ML_INC;
	private	CheckBox	chk_ML_AZ;
	private	CheckBox	chk_ML_HD;
	private	CheckBox	chk_ML_VD;
	
	private Shot shot1;
	private Shot shot2;
	/**
	 * Fresh shot used as the reference for both CalcXYZ calls, so both points share one coordinate
	 * frame; nothing here changes it.
	 */
	private Shot shotOrigin;
	/**
	 * Holds point 2's coordinates and, after CalcSD, the computed distance and angles that are
	 * shown and saved.
	 */
	private Shot shotResult;
	
	/**
	 * Becomes true only at the end of a calculate that got through every check; save_attribute
	 * does nothing while it is false.
	 */
	private	Boolean		bResultValid;
	private Button btnSave;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_missing_line_rtp);

        Utilities.set_icon_images(findViewById(R.id.ml_layout));

		txtPointNum = (VEditText)findViewById(R.id.txtPointNum);
		// Suggests the highest point number in the current file as the point to attach results to.
		txtPointNum.setText(Integer.toString(Globals.cFile.MaxPointNumber()));
		chkPoint1		= (RadioButton)findViewById(R.id.rb_ml_left);
		chkPoint2		= (RadioButton)findViewById(R.id.rb_ml_right);
		txt_ML_point1_SD	= (VEditText)findViewById(R.id.txt_ML_point1_SD);
		txt_ML_point1_INC	= (VEditText)findViewById(R.id.txt_ML_point1_INC);
		txt_ML_point1_AZ	= (VEditText)findViewById(R.id.txt_ML_point1_AZ);
		txt_ML_point1_TH	= (VEditText)findViewById(R.id.txt_ML_point1_TH);
		txt_ML_point1_TH.setValueAsDouble(0.0);
		txt_ML_point2_SD	= (VEditText)findViewById(R.id.txt_ML_point2_SD);
		txt_ML_point2_INC	= (VEditText)findViewById(R.id.txt_ML_point2_INC);
		txt_ML_point2_AZ	= (VEditText)findViewById(R.id.txt_ML_point2_AZ);
		txt_ML_point2_TH	= (VEditText)findViewById(R.id.txt_ML_point2_TH);
		txt_ML_point2_TH.setValueAsDouble(0.0);
		tbl_ML_results		= (TableLayout)findViewById(R.id.tbl_ML_results);
		txt_ML_result_SD	= (TextView)findViewById(R.id.txt_ML_result_SD);
		txt_ML_result_INC	= (TextView)findViewById(R.id.txt_ML_result_INC);
		txt_ML_result_AZ	= (TextView)findViewById(R.id.txt_ML_result_AZ);
		txt_ML_result_HD	= (TextView)findViewById(R.id.txt_ML_result_HD);
		txt_ML_result_VD	= (TextView)findViewById(R.id.txt_ML_result_VD);
		txt_ML_note			= (VEditText)findViewById(R.id.txt_ML_note);
		// Ticks the note checkbox whenever the note has text and unticks it when cleared, so a
		// typed note is saved by default. chk_ML_Note is assigned below, but the listener only
		// runs on later edits.
		txt_ML_note.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					chk_ML_Note.setChecked(false);
				    chk_ML_Note.invalidate(); 
				}
				else {
					chk_ML_Note.setChecked(true);
				    chk_ML_Note.invalidate(); 
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			}
			});

		chk_ML_SD			= (CheckBox)findViewById(R.id.chk_ML_SD);
		chk_ML_INC			= (CheckBox)findViewById(R.id.chk_ML_INC);
		chk_ML_AZ			= (CheckBox)findViewById(R.id.chk_ML_AZ);
		chk_ML_HD			= (CheckBox)findViewById(R.id.chk_ML_HD);
		chk_ML_VD			= (CheckBox)findViewById(R.id.chk_ML_VD);
		chk_ML_Note			= (CheckBox)findViewById(R.id.chk_ML_note);
		
		// The four shots are created once and reused by every calculate.
		shot1			= new Shot();
		shot2			= new Shot();
		shotOrigin		= new Shot();
		shotResult		= new Shot();
		
		btnSave = (Button)findViewById(R.id.btnSave);

        ivFireButton = (ImageView)findViewById(R.id.btn_fire);
		
        // Bluetooth is opened only if confirmBT passes and no link exists; if opening throws, a
        // toast is shown and the screen stays usable for typed values.
        if(LaserData.confirmBT(this)) try { if(!LaserData.isConnected()) LaserData.openBT(); }
        	catch(Exception e) { Toast.makeText(getApplicationContext(), getString(R.string.ERR_BLUETOOTH_NOT_AVAILABLE), Toast.LENGTH_LONG).show(); }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // Touching the background layout hides the soft keyboard.
        onTapOutsideBehaviour(findViewById(R.id.ml_layout));
	
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		// Points LaserData at this activity and the application context on every resume.
		LaserData.appCompatActivity = this;
	
		LaserData.mCtx = getApplicationContext();
		
		// Sets the global shot-processing mode to the RTP missing-line case.
		Globals.ShotProc = Globals.ShotProcNum.cRTPmissingLine;
		
		// Every resume starts a new measurement: all point fields, results and the note are
		// cleared, target heights go back to "0.0" and the results table is hidden.
		txt_ML_point1_SD.setText("");
		txt_ML_point1_INC.setText("");
		txt_ML_point1_AZ.setText("");
		txt_ML_point1_TH.setText("0.0");
		txt_ML_point2_SD.setText("");
		txt_ML_point2_INC.setText("");
		txt_ML_point2_AZ.setText("");
		txt_ML_point2_TH.setText("0.0");
		txt_ML_result_SD.setText("");
		txt_ML_result_INC.setText("");
		txt_ML_result_AZ.setText("");
		txt_ML_result_HD.setText("");
		txt_ML_result_VD.setText("");
		txt_ML_note.setText("");
		tbl_ML_results.setVisibility(View.INVISIBLE);
		
		bResultValid = false;
		
	}
	
	/**
	 * The listener returns false, so the touch is not consumed and the view still handles it
	 * normally after the keyboard is hidden.
	 */
	protected void onTapOutsideBehaviour(View o) {

        if(!(o instanceof VEditText) || !(o instanceof Button) || !(o instanceof Spinner)) {

            o.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

                    hideSoftKeyboard(DialogMissingLineRTP.this);

                    return false;

                }

            });

        }

	}
	
	protected static void hideSoftKeyboard(Activity o) {

        // Nothing to do without a focused view, because hiding the keyboard needs that view's
        // window token.
        View focus = o.getCurrentFocus();
        if(focus == null) return;

        InputMethodManager inputMethodManager = (InputMethodManager) o.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);

	}

	public void rb_click(View v) {
		switch(v.getId()) {
			case R.id.rb_ml_left:
				chkPoint2.setChecked(false);
				break;
			case R.id.rb_ml_right:
				chkPoint1.setChecked(false);
				break;
			default:
				break;
		}
	}

	public	void laser_pointer_off(View v) {

		// The pointer and fire actions quietly do nothing unless an instrument object exists and
		// is connected.
		if(Globals.truPointWLAN == null) return;
		if(!Globals.truPointWLAN.isConnected()) return;
		
		Globals.truPointWLAN.LaserPointerOff();
	}

	public	void laser_pointer_on(View v) {

		if(Globals.truPointWLAN == null) return;
		if(!Globals.truPointWLAN.isConnected()) return;
		
		Globals.truPointWLAN.LaserPointerOn();
	}

    public	void recieve_laser_connection_update(String command) {

    	// Rebuilds the options menu so onPrepareOptionsMenu refreshes the laser status icon.
    	invalidateOptionsMenu();

    }

	public	void fire_laser(View v) {

		if(Globals.truPointWLAN == null) return;
		if(!Globals.truPointWLAN.isConnected()) return;

        // The icon shows "target" and returns to "fire" after a fixed 2000 ms on the main thread;
        // the timer does not wait for a reading to arrive.
        Utilities.set_icon_resource(ivFireButton, "target");
        ivFireButton.invalidate();

		Globals.truPointWLAN.StartPolarMeasurement();

        final Handler h = new Handler();
        int delay = 2000; //milliseconds

        h.postDelayed(new Runnable() {

            public void run() {

                Utilities.set_icon_resource(ivFireButton, "fire");
                ivFireButton.invalidate();

            }

        }, delay);

    }
	
	public	void recieve_laser_data() {
		
		// With point 1 selected, the reading fills point 1 and the selection moves to point 2, so
		// two readings in a row fill both points; any later reading overwrites point 2.
		if (chkPoint1.isChecked()) {
			txt_ML_point1_SD.setValueAsDouble(LaserData.getSD());
			txt_ML_point1_INC.setValueAsDouble(LaserData.getINC());
			txt_ML_point1_AZ.setValueAsDouble(LaserData.getAZ());
			chkPoint1.setChecked(false);
			chkPoint2.setChecked(true);
		}
		else {
			txt_ML_point2_SD.setValueAsDouble(LaserData.getSD());
			txt_ML_point2_INC.setValueAsDouble(LaserData.getINC());
			txt_ML_point2_AZ.setValueAsDouble(LaserData.getAZ());
		}
		
		// Old results are cleared before recalculating, so a failed calculate leaves no stale
		// numbers on screen.
		txt_ML_result_SD.setText("");
		txt_ML_result_INC.setText("");
		txt_ML_result_AZ.setText("");
		txt_ML_result_HD.setText("");
		txt_ML_result_VD.setText("");

		calculate();
		
	}

	private void calculate() {
	
		// Cleared first so any early return below leaves saving disabled.
		bResultValid = false;
		
		// Validate we have two points
			
			if(!txt_ML_point1_SD.isValid()) return;
			if(!txt_ML_point1_INC.isValid()) return;
			if(!txt_ML_point1_AZ.isValid()) return;
			if(!txt_ML_point1_TH.isValid()) return;

			// Stops while point 2 has no distance yet, for example right after the first reading
			// has filled point 1.
			if(txt_ML_point2_SD.getText().toString().length() == 0) return;
			if(!txt_ML_point2_SD.isValid()) return;
			if(!txt_ML_point2_INC.isValid()) return;
			if(!txt_ML_point2_AZ.isValid()) return;
			if(!txt_ML_point2_TH.isValid()) return;

		// Get and store inputs in shots & Calc XYZ coordinates and vector
		
			shot1.SD		= txt_ML_point1_SD.getValueAsDouble();
			shot1.INC		= txt_ML_point1_INC.getValueAsDouble();
			shot1.AZ		= txt_ML_point1_AZ.getValueAsDouble();
			shot1.TargetHt	= txt_ML_point1_TH.getValueAsDouble();
			// Both shots use the same origin, so their XYZ values can be subtracted directly.
			shot1.CalcXYZ(shotOrigin);

			shot2.SD		= txt_ML_point2_SD.getValueAsDouble();
			shot2.INC		= txt_ML_point2_INC.getValueAsDouble();
			shot2.AZ		= txt_ML_point2_AZ.getValueAsDouble();
			shot2.TargetHt	= txt_ML_point2_TH.getValueAsDouble();
			shot2.CalcXYZ(shotOrigin);
		
		// Calc results
			
			shotResult.X	= shot2.X;
			shotResult.Y	= shot2.Y;
			shotResult.Z	= shot2.Z;
			
			shotResult.CalcSD(shot1);
			
			txt_ML_result_SD.setText(Utilities.FormatNum(shotResult.SD));
			txt_ML_result_INC.setText(Utilities.FormatNum(shotResult.INC));
			txt_ML_result_AZ.setText(Utilities.FormatNum(shotResult.AZ));
			txt_ML_result_HD.setText(Utilities.FormatNum(shotResult.HD()));
			txt_ML_result_VD.setText(Utilities.FormatNum(shotResult.VD()));

			tbl_ML_results.setVisibility(View.VISIBLE);
			// The save button is shown once a result is valid.
			btnSave.setVisibility(View.VISIBLE);

			bResultValid = true;
			
	}	

	public void save_attribute(View v) {
	
		if(!bResultValid)	return;
		
		// The point number must be valid as well as the result.
		if(!txtPointNum.isValid()) return;
		
		boolean bSD		= chk_ML_SD.isChecked();
		boolean bINC	= chk_ML_INC.isChecked();
		boolean bAZ		= chk_ML_AZ.isChecked();
		boolean bHD		= chk_ML_HD.isChecked();
		boolean bVD		= chk_ML_VD.isChecked();
		
		boolean bNote	= chk_ML_Note.isChecked();

		// Validate we have at least one value to save

			if(!bSD	&&
				!bINC &&
				!bAZ &&
				!bHD &&
				!bVD) {

                Toast.makeText(this, R.string.ERR_SELECTATLEASTONEATTRIBUTETOSAVE, Toast.LENGTH_LONG).show();

                return;
			}
		
		// Attach to selected point if valid
		
			int iPtNum = txtPointNum.getValueAsInt();
		
			// Numbers above AnticipatedPointNumber are refused; if it returns 12, entering 13
			// shows ERR_INVALIDPOINTNUMBER.
			if(iPtNum > Globals.cFile.AnticipatedPointNumber()) {

                Toast.makeText(this, R.string.ERR_INVALIDPOINTNUMBER, Toast.LENGTH_LONG).show();

                return;
			}
		
			// Numbers in range whose record is not valid, such as a deleted point, are refused
			// with their own message.
			if(!Globals.records.isValidPointNumber(iPtNum)) {

                Toast.makeText(this, R.string.ERR_POINTDELETED, Toast.LENGTH_LONG).show();

                return;
			}
		
			Record pd = Globals.records.getRecordByPointNumber(txtPointNum.getValueAsInt());
		
		// Add Values
		
			String sNote = "";
			
			// The same note text goes on every attribute added; it is an empty string when the
			// note box is unticked.
			if(bNote) sNote = txt_ML_note.getText().toString();
		
			// Each ticked value becomes one atDouble attribute, named from a string resource and
			// stored as the formatted text shown on screen.
			if(bSD)		pd.Attributes.add(new Attribute(getString(R.string.ML_SD), Attribute.AttributeTypeCode.atDouble, Utilities.FormatNum(shotResult.SD),
					sNote));
			if(bINC)	pd.Attributes.add(new Attribute(getString(R.string.ML_INC), Attribute.AttributeTypeCode.atDouble, Utilities.FormatNum(shotResult.INC),
				sNote));
			if(bAZ)		pd.Attributes.add(new Attribute(getString(R.string.ML_AZ), Attribute.AttributeTypeCode.atDouble, Utilities.FormatNum(shotResult.AZ),
				sNote));
			if(bHD)		pd.Attributes.add(new Attribute(getString(R.string.ML_HD), Attribute.AttributeTypeCode.atDouble, Utilities.FormatNum(shotResult.HD()),
				sNote));
			if(bVD)		pd.Attributes.add(new Attribute(getString(R.string.ML_VD), Attribute.AttributeTypeCode.atDouble, Utilities.FormatNum(shotResult.VD()),
				sNote));

		// Complete save
		
			SurveyFile.WriteFile();

		// Return to parent screen
		
			done_click(v);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attribute_dialog, menu);

        Utilities.set_menu_icons(menu);

        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The status icon comes from the instrument when one exists, otherwise it shows "nolaser".
        MenuItem menuItem = menu.findItem(R.id.action_laser_status);

        if(menuItem != null) {

            if(Globals.truPointWLAN != null) {

                // Set Resource Icon
                Utilities.set_menuitem_resource(menuItem, Globals.truPointWLAN.getLaserStatusIconId());

            }
            else { Utilities.set_menuitem_resource(menuItem, "nolaser"); }

        }

        return true;

    }

    @Override
    public Intent getSupportParentActivityIntent() {

        // Goes to ActivityMain by default or when no file is open, and to RTP_shotscreen for
        // radial TP surveys.
        Intent intent = new Intent(this, ActivityMain.class);

        if(Globals.cFile == null) return intent;

        switch(Globals.cFile.SurveyMethod) {
            case stRadialTP:
                intent = new Intent(this, RTP_shotscreen.class);
                break;
            default:
                break;
        }

        return intent;

    }

    public	void done_click(View v) {

		// Clears the modal flag before leaving. CLEAR_TOP brings an existing parent instance
		// forward and finishes the activities above it.
		Globals.ModalDialogActive = false;

        Intent upIntent = getSupportParentActivityIntent();
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // The action bar Up arrow follows the same path as the Done button.
            done_click(null);

            return true;

        }

        // Other menu items go to the shared helper before the default handling.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);

        return super.onOptionsItemSelected(item);

    }

}
