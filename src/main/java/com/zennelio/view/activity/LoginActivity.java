/*
 * Hosts a LoginFragment in android.R.id.content. It is added once on first creation, and the
 * fragment manager restores it afterwards.
 */
package com.zennelio.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zennelio.view.fragment.LoginFragment;

import app.core.FragmentNavigator;

/**
 * The login form.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentNavigator.replaceFragment(getSupportFragmentManager(), LoginFragment.newInstance(), android.R.id.content);
        }
    }
}
