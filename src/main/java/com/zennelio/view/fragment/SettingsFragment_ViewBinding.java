/*
 * Finds the switch, progress bar, forgot-PIN button and back button in the inflated layout. It
 * stores the first two in the fragment's fields and routes the three clicks to its handlers
 * through debouncing listeners. unbind undoes both and can run only once.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

/**
 * Binds SettingsFragment's views and click handlers to the inflated fragment_settings layout, and
 * releases them again through unbind.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  private View fingerprintSwitchView;

  private View forgotPinView;

  private View actionBackView;

  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // The switch is both a field and a click target. CompoundButton toggles its checked state
    // before click listeners run, so onFingerprintSwitch reads the new state.
    view = Utils.findRequiredView(source, R.id.switch_fingerprint, "field 'fingerprintSwitch' and method 'onFingerprintSwitch'");
    target.fingerprintSwitch = Utils.castView(view, R.id.switch_fingerprint, "field 'fingerprintSwitch'", CompoundButton.class);
    fingerprintSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFingerprintSwitch();
      }
    });
    // This is a field only; no click is bound to the progress bar.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_forgot_pin, "method 'onForgotPin'");
    forgotPinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPin();
      }
    });
    // The back button is a click target only, with no field.
    view = Utils.findRequiredView(source, R.id.action_back, "method 'onActionBack'");
    actionBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionBack();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // Throws on a second call, after the target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's hold on the old views.
    target.fingerprintSwitch = null;
    target.progressBar = null;

    fingerprintSwitchView.setOnClickListener(null);
    fingerprintSwitchView = null;
    forgotPinView.setOnClickListener(null);
    forgotPinView = null;
    actionBackView.setOnClickListener(null);
    actionBackView = null;
  }
}
