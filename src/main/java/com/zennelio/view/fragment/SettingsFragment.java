/*
 * Wires the fragment_settings layout to an injected SettingsPresenter. Click handlers forward to
 * the presenter, and the presenter answers through the SettingsView methods. Those methods show
 * loading, errors, the switch's checked state, and whether the switch may be toggled.
 */
package com.zennelio.view.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.IntroActivity;

import javax.inject.Inject;

import app.login.SettingsPresenter;
import base.BaseFragment;
import di.AppComponent;
import ui.SettingsView;

/**
 * The settings screen, opened from the PIN and fingerprint dialogs: a switch between fingerprint
 * and PIN login (SettingsPresenter keeps the choice), and forgot PIN, which ends the session.
 */
public class SettingsFragment extends BaseFragment implements SettingsView {
    @Inject SettingsPresenter presenter;
    @BindView(R.id.switch_fingerprint) CompoundButton fingerprintSwitch;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection runs here rather than in onCreate, right before the presenter is first used
        // below.
        getComponent(AppComponent.class).inject(this);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, view);
        // Called after bind, so the bound fields exist before the presenter is handed this screen.
        presenter.attachView(this);
        return view;
    }

    /** A click has already toggled the switch: on asks for fingerprint login, off for PIN. */
    @OnClick(R.id.switch_fingerprint)
    void onFingerprintSwitch() {
        if (fingerprintSwitch.isChecked()) {
            presenter.onFingerprintSelected();
        } else {
            presenter.onPinSelected();
        }
    }

    @OnClick(R.id.btn_forgot_pin)
    void onForgotPin() {
        presenter.resumeLogin();
    }

    @OnClick(R.id.action_back)
    void onActionBack() {
        requireActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Cancels a forgot-PIN request that may still be running before the fragment goes away.
        presenter.cancelForgotPinCall();
        super.onDestroy();
    }

    @Override
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError(int errorCode) {
        // Code 0 means a connection error; every other code shows the general error.
        new AlertDialog.Builder(requireActivity())
                .setMessage(errorCode == 0 ? R.string.connection_error : R.string.general_error)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void showStartScreen() {
        // NEW_TASK with CLEAR_TASK removes every activity of the task and starts the intro screen
        // as the only one, so back cannot return to the ended session.
        startActivity(new Intent(requireActivity(), IntroActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        requireActivity().finish();
    }

    @Override
    public void showFingerprintUnavailable() {
        // The switch is turned back off before the dialog shows, so it no longer shows fingerprint
        // login as chosen.
        fingerprintSwitch.setChecked(false);
        new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.fingerprint_add_body)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void refreshMode() {
        // Refreshing reuses attachView, so whatever attachView sets up on the screen is done
        // again.
        presenter.attachView(this);
    }

    /** Fingerprint login is on: the switch turns back to PIN. */
    @Override
    public void showPinMode() {
        fingerprintSwitch.setChecked(true);
    }

    /** PIN login is on: the switch turns fingerprint login on. */
    @Override
    public void showFingerprintMode() {
        fingerprintSwitch.setChecked(false);
    }

    @Override
    public void showFingerprintFallback() {
        // The switch can be toggled either way.
        fingerprintSwitch.setEnabled(true);
    }

    /** Fingerprint login is on, or there is no sensor: the switch can only go back to PIN. */
    @Override
    public void showPinFallback() {
        // A checked switch stays enabled; an unchecked one is disabled.
        fingerprintSwitch.setEnabled(fingerprintSwitch.isChecked());
    }
}
