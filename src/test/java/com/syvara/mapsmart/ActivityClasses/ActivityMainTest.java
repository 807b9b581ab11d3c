package com.syvara.mapsmart.ActivityClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvara.mapsmart.AppHost;
import com.syvara.mapsmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void wrongKeyIsRefusedAndTheFormStays() {
        ActivityMain main = AppHost.start();
        AppHost.finishVideo(main);
        View form = main.findViewById(R.id.license_layout);
        assertEquals(View.VISIBLE, form.getVisibility());

        ((EditText) main.findViewById(R.id.txtLicense)).setText("ab12-cd34-ef56");
        View enable = null;
        for (View v : form.getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(main.getString(R.string.g1_btn_enable))) enable = v;
        }
        enable.performClick();

        assertEquals(View.VISIBLE, form.getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.button_layout).getVisibility());
    }
}
