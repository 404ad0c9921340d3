/*
 * Settings screen that shows and edits two entries of the "settings" preferences: a self-destruct
 * timer in seconds, picked from a spinner, and an anti-screenshot flag, set by a switch. Saved
 * values are loaded into the widgets when the screen opens. Each change is written immediately
 * with apply(), which saves in the background.
 */
package com.example.chatclient;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Spinner timerSpinner = findViewById(R.id.timerSpinner);
        TextView selectedText = findViewById(R.id.selectedTimerText);
        Switch antiScreenshotSwitch = findViewById(R.id.antiScreenshotSwitch);
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

        // ✅ Spinner a tema chiaro
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.autodestroy_labels,
                R.layout.spinner_item_light
        );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_light);
        timerSpinner.setAdapter(adapter);

        // ======== Timer ========
        int savedValue = prefs.getInt("self_destruct_seconds", 0);
        // The saved seconds are mapped back to a spinner position. A missing entry reads as 0 and
        // so selects position 8.
        timerSpinner.setSelection(getIndexFromValue(savedValue));

        timerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // autodestroy_labels and autodestroy_values are parallel arrays. The label at a
                // position is displayed, and the number at the same position is what gets stored,
                // so both arrays must keep the same length and order. Android normally reports the
                // initial selection here once the spinner is laid out, which also fills
                // selectedText when the screen opens.
                int seconds = Integer.parseInt(getResources().getStringArray(R.array.autodestroy_values)[position]);
                prefs.edit().putInt("self_destruct_seconds", seconds).apply();
                String[] labels = getResources().getStringArray(R.array.autodestroy_labels);
                selectedText.setText("Timer impostato: " + labels[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // ======== Anti-Screenshot ========
        boolean isEnabled = prefs.getBoolean("anti_screenshot", false);
        antiScreenshotSwitch.setChecked(isEnabled);
        // Every toggle is stored at once; this screen only writes the flag and does not act on it.
        antiScreenshotSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("anti_screenshot", isChecked).apply());
    }

    // Mappa il valore salvato (secondi) sul relativo indice dello spinner
    private int getIndexFromValue(int secondsValue) {
        // The indices must follow the order of autodestroy_values. For example, a saved 300
        // returns 2 and preselects the third entry. -1 maps to 7. Both 0 and any value not listed
        // fall through to 8.
        switch (secondsValue) {
            case 10: return 0;      // 10 sec
            case 60: return 1;      // 1 min
            case 300: return 2;     // 5 min
            case 1200: return 3;    // 20 min
            case 3600: return 4;    // 1 h
            case 28800: return 5;   // 8 h
            case 86400: return 6;   // 1 g
            case -1: return 7;
            case 0:
            default: return 8;
        }
    }
}
