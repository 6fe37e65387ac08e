package com.zennelio.view.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import com.zennelio.heishopbrazil.R;

import z2.ClickListener;
import z2.ViewBindingUtils;

public class TACFragment_ViewBinding implements Unbinder {
  private TACFragment target;

  private View acceptView;

  private View cancelView;

  public TACFragment_ViewBinding(final TACFragment target, View source) {
    this.target = target;

    View view;
    target.webview_tac = ViewBindingUtils.findRequiredViewAsType(source, R.id.webview_tac, "field 'webview_tac'", WebView.class);
    view = ViewBindingUtils.findRequiredView(source, R.id.btn_tacaccept, "field 'btn_tacaccept' and method 'onContinue'");
    target.btn_tacaccept = ViewBindingUtils.castView(view, R.id.btn_tacaccept, "field 'btn_tacaccept'", Button.class);
    acceptView = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onContinue();
      }
    });
    target.loadingOverlay = ViewBindingUtils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    view = ViewBindingUtils.findRequiredView(source, R.id.cancel_btn, "method 'onCancel'");
    cancelView = view;
    view.setOnClickListener(new ClickListener() {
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
