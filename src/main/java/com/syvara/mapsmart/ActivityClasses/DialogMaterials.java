/*
 * Maintains the material list in Globals.densities: a list view shows the names and densities, and
 * materialPosition records the last tapped row. The add, shift and delete handlers each change
 * Globals.densities, save it with Globals.SaveDensities and rebuild the list through
 * refresh_material_list, which resets the selection to -1. New materials take a name, a density
 * and the unit text chosen in a spinner. Up navigation returns to ActivityVolumeSetup when a
 * survey file is open, and to ActivityMain otherwise.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Density;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.ActionBarOptionsHelper;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogMaterials extends AppCompatActivity {

    /**
     * Index of the tapped row, used directly as an index into Globals.densities, so list rows must
     * stay in the same order as that list; -1 means no row is selected.
     */
    private int materialPosition;
    private String[] densitynames;
    private ArrayAdapter<String> materialsAdapter;
    private ArrayAdapter<CharSequence> densityUnitAdapter;
    private VEditText txtMaterialDensity, txtMaterialName;
    private Spinner spinnerDensityUnits;
    private ListView lstMaterials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials);
        //set theme icons
        Utilities.set_icon_images(findViewById(R.id.materials_outer_layout));

        // List rows come from the helper, and their positions are used as indexes into
        // Globals.densities.
        densitynames = Utilities.getDensityNamesAndDensities();
        materialsAdapter = new ArrayAdapter<>(this, R.layout.material_list_item, R.id.text1, densitynames);

        lstMaterials=(ListView)findViewById(R.id.lstMaterials);
        lstMaterials.setAdapter(materialsAdapter);
        materialPosition=-1;
        lstMaterials.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                materialPosition=position;}
        });
        // Now to the EditTexts and spinner
        txtMaterialDensity=(VEditText)findViewById(R.id.txtMaterialDensity); txtMaterialName=(VEditText)findViewById(R.id.txtMaterialName);;
        // Unit choices come from the density_array resource, and add_density stores the selected
        // item's text as OutputUnits.
        densityUnitAdapter = ArrayAdapter.createFromResource(this, R.array.density_array, R.layout.spinner_item);
        densityUnitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerDensityUnits = (Spinner) findViewById(R.id.spinnerDensityUnits);
        spinnerDensityUnits.setAdapter(densityUnitAdapter);

    }
    public void shift_dn(View V)
    {
        // Nothing moves when no row is selected or the last row is selected. Example: with 3
        // materials, position 2 returns at once, while position 0 is removed and reinserted at
        // index 1.
        if ((materialPosition==Globals.densities.size()-1) || materialPosition==-1) {return;}
        Density density=Globals.densities.remove(materialPosition);
        final int newPosition=materialPosition+1;
        Globals.densities.add(newPosition, density);
        // Refreshing resets materialPosition to -1; the posted runnable runs after the rebuilt
        // list is laid out, reselects the moved row, restores materialPosition and then saves.
        refresh_material_list();
        lstMaterials.post(new Runnable() {
            @Override
            public void run() {
                lstMaterials.requestFocusFromTouch();
                lstMaterials.setSelection(newPosition);
                lstMaterials.requestFocus();materialPosition=newPosition;
                Globals.SaveDensities();
            }
        });
    }
    public void shift_up(View V)
    {
        // A value below 1 covers both no selection (-1) and the first row, which cannot move up.
        if (materialPosition<1) {return;}
        Density density=Globals.densities.remove(materialPosition);
        final int newPosition=materialPosition-1;
        Globals.densities.add(newPosition, density);
        refresh_material_list();
        lstMaterials.post(new Runnable() {
            @Override
            public void run() {
                lstMaterials.requestFocusFromTouch();
                lstMaterials.setSelection(newPosition);
                lstMaterials.requestFocus();materialPosition=newPosition;
                Globals.SaveDensities();
            }
        });
    }
    public void add_density(View V)
    {   if (!txtMaterialName.isValid()) {return;}
        if (!txtMaterialDensity.isValid()) {return;}
        Density density=new Density();
        density.Density=txtMaterialDensity.getValueAsDouble();
        density.Name =txtMaterialName.getText().toString();
        density.OutputUnits=spinnerDensityUnits.getSelectedItem().toString();
        Globals.densities.add(density);
        Globals.SaveDensities();
        refresh_material_list(); lstMaterials.setSelection(Globals.densities.size()-1);
        // Both inputs are cleared, ready for the next entry.
        txtMaterialDensity.setText("");txtMaterialDensity.invalidate();  txtMaterialName.setText("");txtMaterialName.invalidate();
    }
    private void refresh_material_list()
    {
        // Every add, move or delete clears the selection; only the shift handlers restore it
        // afterwards.
        materialPosition=-1;
        densitynames = Utilities.getDensityNamesAndDensities();
        materialsAdapter = new ArrayAdapter<>(this, R.layout.material_list_item, R.id.text1, densitynames);
        lstMaterials.setAdapter(materialsAdapter);
        lstMaterials.invalidate();
    }
    
    public void delete_density(View V)
    {
        if (materialPosition==-1) {return;}
        String d_message;
        String s = (String) lstMaterials.getItemAtPosition(materialPosition);
        // The prompt uses the Name from Globals.densities at the selected index, not the list row
        // text.
        d_message = getString(R.string.QRY_DELETE)+" "+ Globals.densities.get(materialPosition).Name + getString(R.string.QRY_QUESTIONMARK);
        View confirmationLayout = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_yes_no, null);
        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set confirmationLayout to alertdialog builder
        alertDialogBuilder.setView(confirmationLayout);

        final TextView txtPrompt=(TextView)confirmationLayout.findViewById(R.id.txtConfirmPrompt);

        // Both buttons are given empty dialog listeners; after show, the positive button's click
        // is replaced by a view listener, which must also dismiss the dialog itself.
        alertDialogBuilder
                .setCancelable(true)
                .setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                });
        final AlertDialog alert =alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // BUTTON2 is the negative button and BUTTON1 the positive one; both are restyled
                // once the dialog has been shown.
                Button btn2=alert.getButton(AlertDialog.BUTTON2);
                btn2.setTextColor(Globals.LTIred);
                btn2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                Button btn1=alert.getButton(AlertDialog.BUTTON1);
                btn1.setTextColor(Globals.LTIred);
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
        });
        alert.show();
        // The prompt text is set after show; the view was inflated earlier, so txtPrompt already
        // exists.
        txtPrompt.setText(d_message);

        // getButton returns a button only after show, which is why this listener is attached here.
        alert.getButton(Dialog.BUTTON1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alert.dismiss();
                // Removes the entry at materialPosition as it stands at click time; the refresh
                // that follows resets the selection to -1.
                Globals.densities.remove(materialPosition);
                Globals.SaveDensities();
                refresh_material_list();
            }
        });
    }
    
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent1;
        // Without an open survey file, Up returns to ActivityMain; with one, it returns to
        // ActivityVolumeSetup.
        if (Globals.cFile==null)
        {
            intent1=new Intent(DialogMaterials.this, ActivityMain.class);
        } else
        {
            intent1=new Intent(DialogMaterials.this, ActivityVolumeSetup.class);
        }
        return intent1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Returning false skips the helper for Up, leaving it to the default navigation, which
            // asks getSupportParentActivityIntent for its target.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                return false;
        }
        // Every other item goes to the shared helper and then to the superclass.
        ActionBarOptionsHelper.handleOnItemSelected(getApplicationContext(), getSupportFragmentManager(), item);
        return super.onOptionsItemSelected(item);
    }
}
