package com.zennelio.view.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen (PIN or fingerprint login, forgot PIN), opened from the PIN and fingerprint
 * dialogs.
 */
public class SettingsActivity extends AppCompatActivity {
}
