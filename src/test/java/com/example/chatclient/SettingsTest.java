/*
 * Checks that SettingsActivity stores the timer choice and the anti-screenshot switch in the
 * settings preferences and shows them again in a new instance. The first activity is destroyed
 * before the second is built, so the values must come from storage.
 */
package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void timerAndSwitchAreStoredAndShownAgain() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ((Spinner) settings.findViewById(R.id.timerSpinner)).setSelection(2);
        ((Switch) settings.findViewById(R.id.antiScreenshotSwitch)).setChecked(true);
        // Runs work posted to the main looper, so the listeners have stored the values before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = settings.getSharedPreferences("settings", SettingsActivity.MODE_PRIVATE);
        // Spinner position 2 is stored as 300 seconds, which the label shows as 5 minutes.
        assertEquals(300, prefs.getInt("self_destruct_seconds", 0));
        assertTrue(prefs.getBoolean("anti_screenshot", false));
        assertEquals("Timer impostato: 5 minuti", ((TextView) settings.findViewById(R.id.selectedTimerText)).getText().toString());

        controller.pause().stop().destroy();
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reopened spinner must map 300 seconds back to position 2.
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.timerSpinner)).getSelectedItemPosition());
        assertTrue(((Switch) reopened.findViewById(R.id.antiScreenshotSwitch)).isChecked());
    }
}
