package com.syvara.mapsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.VideoView;

import com.syvara.mapsmart.ActivityClasses.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a run: a device with an ANDROID_ID and mounted storage, on which the app is
 * started from its launcher intent, as a user starts it.
 */
public final class AppHost {

    public static final String ANDROID_ID = "4f3a9c21d07b6e58";

    public static ActivityMain start() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
    }

    /** The intro video plays to its end. */
    public static void finishVideo(ActivityMain main) {
        VideoView video = (VideoView) main.findViewById(R.id.videoview);
        if (video.getVisibility() == android.view.View.VISIBLE) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
    }
}
