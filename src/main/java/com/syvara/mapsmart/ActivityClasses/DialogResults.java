/*
 * Lists every entry of Globals.results as plain text: each caption on its own line, followed by
 * its Value split at every '~' into separate lines, each line ended with CRLF. For example,
 * caption Area with value 12.5~m2 gives three lines: Area, 12.5, m2.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Result;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogResults extends AppCompatActivity {

    private TextView txtResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_results);
        Utilities.set_icon_images(findViewById(R.id.dialog_results));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        txtResults = (TextView) findViewById(R.id.txtResults);
        StringBuilder sb = new StringBuilder();
        for (Result r : Globals.results) {
            sb.append(r.Caption);
            sb.append("\r\n");
            String[] lines = r.Value.split("~");
            for (String line : lines) {
                sb.append(line);
                sb.append("\r\n");
            }
        }
        txtResults.setText(sb.toString());
    }

    public Intent getSupportParentActivityIntent() {
        // Up navigation goes to ActivityMain when no survey file is open, and to
        // Utilities.getReturnIntent when Globals.cFile is set.
        Intent intent = new Intent(this, ActivityMain.class);
        if (Globals.cFile != null) {
            intent = Utilities.getReturnIntent(this);
        }
        return intent;
    }

}
