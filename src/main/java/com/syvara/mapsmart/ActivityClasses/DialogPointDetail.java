/*
 * Shows one survey record, the one at Globals.PDRecIdx, on four pages in a ViewPager: raw,
 * description, XYZ and table. When the raw, description or XYZ page reports a change of record
 * index, the activity refreshes the other pages. The first page shown comes from
 * Globals.EditReturnDestination, which is then reset to the shot screen. Whether the survey is a
 * volume survey is passed to the description page.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.FragmentAdapter;
import com.syvara.mapsmart.SupportClasses.TopExceptionHandler;
import com.syvara.mapsmart.SupportClasses.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DialogPointDetail extends FragmentActivity implements DialogPointDetailXYZ.OnXyzPDrecIdxChangedListener,
																DialogPointDetailRaw.OnRawPDrecIdxChangedListener,
																DialogPointDetailDesc.OnDescPDrecIdxChangedListener	{

	/**
	 * True only for the three volume survey methods.
	 */
	private Boolean					bVolumeSurvey;

	private int						iPageSelection;
	
	private DialogPointDetailRaw	mRawFragment;
	private DialogPointDetailDesc	mDescFragment;
	private DialogPointDetailXYZ	mXyzFragment;
	private DialogPointDetailTable	mTableFragment;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Utilities.set_menu_icons(menu);

        return true;

    }

	/**
	 * Each callback refreshes every page except the one that reported the change; the description
	 * page is null-checked in two of them.
	 */
	public void onDescPDrecIdxChanged() {
		mRawFragment.pd_raw_refresh();
		mXyzFragment.pd_xyz_refresh();
		mTableFragment.RefreshTable();
	} 

	public void onRawPDrecIdxChanged() {
		if(mDescFragment != null) mDescFragment.pd_desc_refresh();
		mXyzFragment.pd_xyz_refresh();
		mTableFragment.RefreshTable();
	}

	public void onXyzPDrecIdxChanged() {
		if(mDescFragment != null) mDescFragment.pd_desc_refresh();
		mRawFragment.pd_raw_refresh();
		mTableFragment.RefreshTable();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    
		try {
			super.onCreate(savedInstanceState);
		}
		catch (Exception e) { e.getMessage(); }

		bVolumeSurvey = false;

		switch(Globals.cFile.SurveyMethod) {
			case stRadialAZ:
			case stRadialAE:
			case stRadialTP:
			case stRangeRange:
			case stBaseline:
				bVolumeSurvey = false;
				break;
			case stVolumeAZ:
			case stVolumeAE:
			case stVolumeTP:
				bVolumeSurvey = true;
				break;
			default:
				break;
		}

		// Raw maps to 0, description to 1 and XYZ to 2; cShotScreen or any other value leaves page
		// 0.
		iPageSelection = 0;
		
		switch(Globals.EditReturnDestination) {
			case cPointDetailRaw:
				iPageSelection = 0;
				break;
			case cPointDetailDescription:
				iPageSelection = 1;
				break;
			case cPointDetailXYZ:
				iPageSelection = 2;
				break;
			case	cShotScreen:
			default:
				break;
		}
			
		// Reset so a later open starts on the raw page unless a caller sets the destination again.
		Globals.EditReturnDestination = Globals.EditReturn.cShotScreen;
		
		if(getIntent().hasExtra("PDRecIdx")) {
			// Without the extra, or with the extra's default, the last record is shown: 10 records
			// give index 9.
			Globals.PDRecIdx = getIntent().getIntExtra("PDRecIdx", Globals.records.size() - 1);
		} else Globals.PDRecIdx = Globals.records.size() - 1;
		
		setContentView(R.layout.fragment_pager);

        Utilities.set_icon_images(findViewById(R.id.fragment_pager));
		
		List<Fragment> fragments = getFragments();

		String[] array = getResources().getStringArray(R.array.point_detail_page_name_array);

		pageAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, array);

		ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		pager.setAdapter(pageAdapter);

		pager.setCurrentItem(iPageSelection);
		// A limit of 3 keeps all four pages alive, so the refresh callbacks always reach fragments
		// that have been created.
		pager.setOffscreenPageLimit(3);

		// Sends uncaught exceptions from every thread to TopExceptionHandler from now on.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        try { getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); } catch(Exception e) { }
	
	}

	private FragmentPagerAdapter pageAdapter;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Restored fragments attach during super.onCreate; keep them so the callbacks reach the visible pages.
		if(fragment instanceof DialogPointDetailRaw) mRawFragment = (DialogPointDetailRaw)fragment;
		else if(fragment instanceof DialogPointDetailDesc) mDescFragment = (DialogPointDetailDesc)fragment;
		else if(fragment instanceof DialogPointDetailXYZ) mXyzFragment = (DialogPointDetailXYZ)fragment;
		else if(fragment instanceof DialogPointDetailTable) mTableFragment = (DialogPointDetailTable)fragment;
	}

	/**
	 * Reuses fragments already captured in onAttachFragment and creates only the missing ones. The
	 * list order must match the page name array and the page numbers used above.
	 */
	private List<Fragment> getFragments(){

		List<Fragment> fList = new ArrayList<>();

		if(mRawFragment == null) mRawFragment = new DialogPointDetailRaw();
		fList.add(mRawFragment);

		if(mDescFragment == null) mDescFragment = new DialogPointDetailDesc();
		// Set on reused fragments too, so the flag matches the current file.
		mDescFragment.bVolumeSurvey = bVolumeSurvey;
		fList.add(mDescFragment);

		if(mXyzFragment == null) mXyzFragment = new DialogPointDetailXYZ();
		fList.add(mXyzFragment);

		if(mTableFragment == null) mTableFragment = new DialogPointDetailTable();
		fList.add(mTableFragment);
		
		return fList;
	}

    public Intent getSupportParentActivityIntent() {

        return Utilities.getReturnIntent(this);

    }

	public void done_click(View v) {

		Globals.ModalDialogActive = false;
		
		// Returns to the screen given by Utilities.getReturnIntent, bringing an existing instance
		// forward with CLEAR_TOP.
		Intent upIntent = getSupportParentActivityIntent();
		upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(upIntent);

	}

}
