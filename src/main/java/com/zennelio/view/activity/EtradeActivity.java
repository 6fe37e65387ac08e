/*
 * Hosts the shop's EtradeFragment in etrade_container. On first creation it passes the
 * notification page and render type from the launching intent. After a restore the fragment
 * manager already holds the fragment, so it is looked up instead of rebuilt. Back presses, push
 * registration, navigation-bar visibility and the cover view are exposed as public methods.
 */
package com.zennelio.view.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zennelio.heishopbrazil.R;
import com.zennelio.view.fragment.EtradeFragment;

import app.core.AuthHelper;
import app.core.FragmentNavigator;
import app.core.UserSession;

/**
 * The shop screen's host. Extras: "url_bundle", the page a notification links to, and
 * "render_type", how it opens ("key_1" scrolls the home page to it).
 */
public class EtradeActivity extends AppCompatActivity {
    /** The page a notification links to, while it is pending. */
    public String notificationUrl;

    private EtradeFragment fragment;
    private View cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etrade);
        cover = findViewById(R.id.cover);
        // This is read on every creation, restores included; getIntent returns the original intent
        // after recreation, so the pending page is kept.
        notificationUrl = getIntent().getStringExtra("url_bundle");
        if (savedInstanceState == null) {
            fragment = EtradeFragment.newInstance(getIntent().getStringExtra("render_type"), notificationUrl);
            FragmentNavigator.replaceFragment(getSupportFragmentManager(), fragment, R.id.etrade_container);
        } else {
            // Looked up by container id so that the field points at the instance the system
            // restored rather than a new one.
            fragment = (EtradeFragment) getSupportFragmentManager().findFragmentById(R.id.etrade_container);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the fragment.
        fragment.onBackPressed();
    }

    /** Fetches the device's push token. */
    public void registerPush() {
        // A new UserSession is made on each call, wrapping this activity.
        AuthHelper.fetchPushToken(new UserSession(this));
    }

    /** Shows or hides the device's navigation bar. */
    public void setNavVisible(boolean visible) {
        // The controller acts on the decor view, so showing or hiding the navigation bar applies
        // to the whole window.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (visible) {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        }
    }

    /** Hides the shop page while a login dialog is up. */
    public void setCoverVisible(boolean visible) {
        cover.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The shop page carries its own tabs: the screen has none to select for a URL. */
    public void selectTabForUrl(String url) {
    }
}
