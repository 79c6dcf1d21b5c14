/*
 * Shows one switch bound to the high-quality preference: it starts from the stored value, and each
 * toggle is written straight back to the default shared preferences under Util.PREF_HIGH_QUALITY.
 */
package com.fenrotro.rapbattle;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.fenrotro.rapbattle.utils.Util;

/**
 * Holds the high-quality recording switch. FenrotroActivity reads it through
 * Util.getPrefHighQuality when it sets up the recorder.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SwitchCompat switchHighQuality = (SwitchCompat) findViewById(R.id.switchHighQuality);
        // The initial state is set before the listener is attached, so showing the screen writes
        // nothing.
        switchHighQuality.setChecked(Util.getPrefHighQuality(this));
        switchHighQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves in the background; the new value counts the next time the recorder
                // reads it.
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                        .putBoolean(Util.PREF_HIGH_QUALITY, isChecked).apply();
            }
        });
    }
}
