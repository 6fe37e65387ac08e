/*
 * Puts a HelpFragment directly into the window's content view, with no layout of its own. The
 * savedInstanceState check stops a second fragment from being added after recreation, since the
 * restored one is already there.
 */
package com.zennelio.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zennelio.view.fragment.HelpFragment;

import app.core.FragmentNavigator;

/**
 * The help screen: call, e-mail, reset password.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentNavigator.replaceFragment(getSupportFragmentManager(), HelpFragment.newInstance(), android.R.id.content);
        }
    }
}
