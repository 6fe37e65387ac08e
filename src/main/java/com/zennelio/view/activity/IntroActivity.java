/*
 * On first creation, places an IntroFragment in the content view. It is built from the launch
 * intent's data URI as a string, which is null when the intent carries none, and from its
 * render_type extra. After recreation the restored fragment is kept instead.
 */
package com.zennelio.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zennelio.view.fragment.IntroFragment;

import app.core.FragmentNavigator;

/**
 * The start screen, the app's launcher. A link it is opened with (a reset-password page) goes to
 * the screen, and so does the render type handed on to the shop screen.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            FragmentNavigator.replaceFragment(getSupportFragmentManager(),
                    IntroFragment.newInstance(intent.getDataString(), intent.getStringExtra("render_type")),
                    android.R.id.content);
        }
    }
}
