package com.draverex.genshinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    }

    private String selectedBpm(Activity activity) {
        return ((Spinner) activity.findViewById(R.id.spinner_BPM_limit)).getSelectedItem().toString();
    }

    @Test
    public void opensWithUpArrowAndStoredBpmLimit() {
        preferences().edit().putInt("max_bpm_slider", 250).commit();
        SettingsActivity activity = open();
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("300", selectedBpm(activity));

        preferences().edit().clear().commit();
        assertEquals("250", selectedBpm(open()));
    }
}
