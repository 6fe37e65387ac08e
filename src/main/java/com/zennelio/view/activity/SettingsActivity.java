/*
 * Fills the window with a SettingsFragment on first creation only. A recreated activity keeps the
 * fragment the system re-attaches, so rotation does not stack a second settings screen.
 */
package com.zennelio.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zennelio.view.fragment.SettingsFragment;

import app.core.FragmentNavigator;

/**
 * The settings screen (PIN or fingerprint login, forgot PIN), opened from the PIN and fingerprint
 * dialogs.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentNavigator.replaceFragment(getSupportFragmentManager(), SettingsFragment.newInstance(), android.R.id.content);
        }
    }
}
