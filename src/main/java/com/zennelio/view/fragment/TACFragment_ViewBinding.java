/*
 * Connects TACFragment's layout to its fields and click handlers. It looks up required views by
 * id, writes them into the fragment's package-visible fields, and routes the accept button to
 * onContinue and the cancel button to onCancel.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class TACFragment_ViewBinding implements Unbinder {
  private TACFragment target;

  private View acceptView;

  private View cancelView;

  /**
   * Each Utils lookup throws if the id is missing from the inflated layout; the quoted text names
   * the field or method in that error.
   */
  public TACFragment_ViewBinding(final TACFragment target, View source) {
    this.target = target;

    View view;
    target.webview_tac = Utils.findRequiredViewAsType(source, R.id.webview_tac, "field 'webview_tac'", WebView.class);
    view = Utils.findRequiredView(source, R.id.btn_tacaccept, "field 'btn_tacaccept' and method 'onContinue'");
    target.btn_tacaccept = Utils.castView(view, R.id.btn_tacaccept, "field 'btn_tacaccept'", Button.class);
    acceptView = view;
    // ButterKnife's debouncing listener ignores further clicks until the current one has been
    // handled, so rapid double taps trigger onContinue once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onContinue();
      }
    });
    target.loadingOverlay = Utils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    // The cancel button is only a click source and is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.cancel_btn, "method 'onCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind() {

  }
}
