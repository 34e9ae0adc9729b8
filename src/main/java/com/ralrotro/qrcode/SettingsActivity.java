/*
 * Shows preferences_general under the settings title; the framework saves each change as it is
 * made, so leaving the screen needs no save step.
 */
package com.ralrotro.qrcode;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The scanners' settings: the default preferences that ScanActivity, MainActivity and
 * ResultActivity read on resume/create.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        addPreferencesFromResource(R.xml.preferences_general);
    }
}
