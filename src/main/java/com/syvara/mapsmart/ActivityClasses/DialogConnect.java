/*
 * Adds the current record's point (Globals.record) to the ordered point group from
 * HashSupport.getPointGroup, at the beginning, at the end or between a chosen pair of neighbours.
 * onResume rebuilds the group and the pair choices each time the screen is shown. Clicking one of
 * the three check boxes unchecks the other two. On submit the group is changed, each member's
 * feature.FPIndex is renumbered from 1, the hash is refreshed and the survey file written, and
 * then the screen from getSupportParentActivityIntent is started.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.PointGroup;
import com.syvara.mapsmart.Objects.Record;
import com.syvara.mapsmart.Objects.SurveyFile;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.HashSupport;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DialogConnect extends AppCompatActivity {
	private CheckBox btnBeginning, btnEnd, btnInsert;
	/**
	 * Point numbers of the group's first and last members, found in onResume.
	 */
	private int FirstIndex, LastIndex;
	private Spinner connect_spinner;
	ArrayAdapter< String > deviceAdapterInsertChoices;
	List< String > insert_choices;
	private Record cRecordSave;
	/**
	 * Group being edited. Its entries are point numbers, resolved to records through
	 * Globals.records.
	 */
	private PointGroup cPG;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dialog_connect );
		Utilities.set_icon_images( findViewById( R.id.connect ) );

		ActionBar ab = getSupportActionBar();
		if ( ab != null ) {
			ab.setDisplayHomeAsUpEnabled( true );
		}

		btnBeginning = findViewById( R.id.btn_connect_beginning );
		btnEnd = findViewById( R.id.btn_connect_end );
		btnInsert = findViewById( R.id.btn_connect_insert );
		connect_spinner = findViewById( R.id.connect_spinner );

		FirstIndex = 0;
		LastIndex = 0;

	}

	@Override
	public void onResume() {
		super.onResume();

		String sRecord = Globals.record.getStringForm();
		// Built from the string form, which gives a separate Record object rather than a second
		// reference to Globals.record.
		cRecordSave = new Record( sRecord );

		cPG = HashSupport.getPointGroup( Globals.record );

		insert_choices = new ArrayList<>();

		// An empty group skips all setup, so none of the boxes is checked here.
		if ( cPG.size() > 0 ) {
			if ( cPG.size() > 1 ){
				for( int i = 0; i < cPG.size(); i++ ){
					Record r = Globals.records.getRecordByPointNumber( cPG.get( i ) );
					if ( FirstIndex == 0 ) {
						FirstIndex = r.PointNumber;
					}
					LastIndex = r.PointNumber;
				}
				// There is one choice per adjacent pair, so n points give n-1 choices. For
				// example, points 4, 7, 9 give one choice for 4 with 7 and one for 7 with 9.
				for( int i = 0; i < cPG.size() - 1; i++ ){
					int p1 = cPG.get( i );
					int p2 = cPG.get( i + 1 );
					insert_choices.add( Integer.toString( p1 ) + getString( R.string.TXT_SPACE ) + getString( R.string.CAP_AND ) + getString( R.string.TXT_SPACE ) + Integer.toString( p2 ) );
				}

				deviceAdapterInsertChoices = new ArrayAdapter<>( this, R.layout.spinner_item, insert_choices );
				deviceAdapterInsertChoices.setDropDownViewResource( R.layout.spinner_item );
				connect_spinner.setAdapter( deviceAdapterInsertChoices );

				( findViewById( R.id.connect_insert_option_row ) ).setVisibility( View.VISIBLE );
				( findViewById( R.id.connect_insert_row ) ).setVisibility( View.VISIBLE );

			}
			else {
				( findViewById( R.id.connect_insert_option_row ) ).setVisibility( View.GONE );
				( findViewById( R.id.connect_insert_row ) ).setVisibility( View.GONE );

				// A single point has no pairs, so the insert rows are hidden and first and last
				// are both that point.
				Record r = Globals.records.getRecordByPointNumber( cPG.get( 0 ) );
				FirstIndex = r.PointNumber;
				LastIndex = r.PointNumber;
			}

			// End is the default choice.
			btnBeginning.setChecked( false );
			btnInsert.setChecked( false );
			btnEnd.setChecked( true );
		}

	}

	/**
	 * The spinner row is shown only after the Insert box is clicked.
	 */
	public void connect_option_click( View v ) {
		switch ( v.getId() ) {
			case R.id.btn_connect_beginning:
				btnEnd.setChecked( false );
				btnInsert.setChecked( false );
				( findViewById( R.id.connect_insert_row ) ).setVisibility(View.GONE );
				break;
			case R.id.btn_connect_end:
				btnBeginning.setChecked( false );
				btnInsert.setChecked( false );
				( findViewById( R.id.connect_insert_row ) ).setVisibility(View.GONE );
				break;
			case R.id.btn_connect_insert:
				btnBeginning.setChecked( false );
				btnEnd.setChecked( false );
				( findViewById( R.id.connect_insert_row ) ).setVisibility(View.VISIBLE );
				break;
		}
	}

	public void btn_connect_submit_click( View v ) {
		// Each checked box applies its own change, in the order beginning, end, insert.
		if ( btnBeginning.isChecked() ) {
			cPG.Insert( 0, Globals.record.PointNumber );
		}
		if ( btnEnd.isChecked() ) {
			cPG.add( Globals.record.PointNumber );
		}
		if ( btnInsert.isChecked() ) {
			//	get selected pair
			int pair = connect_spinner.getSelectedItemPosition();
			// Choice k is the pair at positions k and k+1, so inserting at k+1 lands between them.
			// For example, picking the 7-with-9 pair (position 1) in 4, 7, 9 gives 4, 7, new, 9.
			cPG.Insert( pair + 1, Globals.record.PointNumber );
		}
		//	renumber feature pathlocs
		for ( int i = 1; i <= cPG.size(); i++ ) {
			// FPIndex follows group order starting at 1, e.g. 4, 7, new, 9 get 1, 2, 3, 4.
			Record r = Globals.records.getRecordByPointNumber( cPG.get( i - 1 ) );
			r.feature.FPIndex = i;
		}

		//	either beginning or end or inserted after an existing pair
		HashSupport.HashRefresh();
		// The hash is refreshed from the edited records before the file is written.
		SurveyFile.WriteFile();

		Intent returnIntent = getSupportParentActivityIntent();
		// If the target is already in the back stack, CLEAR_TOP closes the activities above it,
		// this one included.
		returnIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( returnIntent );
	}

	/**
	 * Picks the return target from Globals.EditReturnDestination: the point-detail screen for the
	 * three point-detail cases, or for cShotScreen the shot screen matching
	 * Globals.cFile.SurveyMethod. Any other case, including a survey method with no match, leaves
	 * ActivityMain.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {
		Intent intent = new Intent( this, ActivityMain.class );
		switch ( Globals.EditReturnDestination ) {
			case cPointDetailDescription:
			case cPointDetailXYZ:
			case cPointDetailRaw:
				intent = new Intent( this, DialogPointDetail.class );
				break;
			case cShotScreen:
				switch ( Globals.cFile.SurveyMethod ) {
					case stBaseline:
						intent = new Intent( this, BL_shotscreen.class );
						break;
					case stRangeRange:
						intent = new Intent( this, RR_shotscreen.class );
						break;
					case stRadialAE:
						intent = new Intent( this, RAE_shotscreen.class );
						break;
					case stRadialAZ:
						intent = new Intent( this, RAZ_shotscreen.class );
						break;
					case stRadialTP:
						intent = new Intent( this, RTP_shotscreen.class );
						break;
				}
				break;
		}

		return intent;
	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Up starts the computed parent without the CLEAR_TOP flag used on submit. Other items go
        // to ActionBarOptionsHelper and then to the default handling.
        if ( item.getItemId() == android.R.id.home ) {
            // Respond to the action bar's Up/Home button
            startActivity( getSupportParentActivityIntent() );
            return true;
        }

    	ActionBarOptionsHelper.handleOnItemSelected( getApplicationContext(), getSupportFragmentManager(), item );

        return super.onOptionsItemSelected( item );
    }

}
