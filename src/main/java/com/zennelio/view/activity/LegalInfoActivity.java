/*
 * Shows a LegalInfoFragment as the whole window content. It is added only when savedInstanceState
 * is null, because on recreation the fragment manager restores the existing one.
 */
package com.zennelio.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zennelio.view.fragment.LegalInfoFragment;

import app.core.FragmentNavigator;

/**
 * The legal information screen: terms, privacy, help with logging in.
 */
public class LegalInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentNavigator.replaceFragment(getSupportFragmentManager(), LegalInfoFragment.newInstance(), android.R.id.content);
        }
    }
}
