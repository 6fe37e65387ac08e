/*
 * Finds the dialog's positive and negative buttons by their framework ids and points their clicks
 * at onMinimize and onClose through debouncing listeners. It keeps both button views so that
 * unbind can clear those listeners and drop every reference.
 */
package com.zennelio.view.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds ChatFragment's click handlers to its shown dialog's buttons, and releases them again
 * through unbind.
 */
public class ChatFragment_ViewBinding implements Unbinder {
  private ChatFragment target;

  private View minimizeView;

  private View closeView;

  public ChatFragment_ViewBinding(final ChatFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the handler in its message, if the source has no such id. A
    // dialog without these buttons therefore fails to bind at once.
    view = Utils.findRequiredView(source, android.R.id.button1, "method 'onMinimize'");
    minimizeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMinimize();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.button2, "method 'onClose'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClose();
      }
    });
  }

  @Override
  public void unbind() {
    ChatFragment target = this.target;
    // A second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    minimizeView.setOnClickListener(null);
    minimizeView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
