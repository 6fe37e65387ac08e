/*
 * Wires WebViewFragment to its layout. The constructor looks up each view by ID, stores it in the
 * fragment's fields, and attaches click listeners that forward to the fragment's handler methods.
 * unbind reverses all of this exactly once by clearing the fragment's view fields and removing
 * every listener. The fragment must not use its bound fields after unbind.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class WebViewFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and a second unbind uses its null value to detect that the bindings are
   * already gone.
   */
  private WebViewFragment target;

  /**
   * The views that carry listeners are kept so that unbind can remove their click listeners.
   */
  private View actionCloseView;

  private View chatBtnView;

  private View maximizeBtnView;

  private View closeChatView;

  private View chatYesView;

  private View chatNoView;

  /**
   * findRequiredView and findRequiredViewAsType throw if an ID is missing from the layout, naming
   * the field or method in the message. Each click goes through a DebouncingOnClickListener, which
   * filters out rapid repeat clicks before calling the fragment.
   */
  public WebViewFragment_ViewBinding(final WebViewFragment target, View source) {
    this.target = target;

    target.webviewLegalTerms = Utils.findRequiredViewAsType(source, R.id.webview_legal_terms, "field 'webviewLegalTerms'", WebView.class);
    target.webviewResetPassword = Utils.findRequiredViewAsType(source, R.id.webview_reset_password, "field 'webviewResetPassword'", WebView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
    target.loadingOverlay = Utils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    View view;
    // action_close is both a field and a click target, so it is found once, cast for the field and
    // kept for the listener.
    view = Utils.findRequiredView(source, R.id.action_close, "field 'actionClose' and method 'onActionBAckPressed'");
    target.actionClose = Utils.castView(view, R.id.action_close, "field 'actionClose'", ImageView.class);
    actionCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.onActionBAckPressed();
      }
    });
    // chatBtn is likewise both a field and the click target that opens the chat.
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    chatBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.setChatBtnClick();
      }
    });
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // The maximize, close-chat, yes and no buttons only get click listeners and have no field in
    // the fragment.
    view = Utils.findRequiredView(source, R.id.maximize_btn, "method 'setMaxChatBtnClick'");
    maximizeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.setMaxChatBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_chat, "method 'closeChat'");
    closeChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.closeChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_yes, "method 'onActionCloseChatYes'");
    chatYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.onActionCloseChatYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
    chatNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(android.view.View view) {
        target.onActionCloseChatNo();
      }
    });
  }

  /**
   * Throws on a second call. It nulls the fragment's view fields so the fragment no longer holds
   * the views, then removes each listener.
   */
  @Override
  public void unbind() {
    WebViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webviewLegalTerms = null;
    target.webviewResetPassword = null;
    target.header = null;
    target.loadingOverlay = null;
    target.actionClose = null;
    target.chatBtn = null;
    target.minimizeLayout = null;
    target.closePopupOverlay = null;

    actionCloseView.setOnClickListener(null);
    actionCloseView = null;
    chatBtnView.setOnClickListener(null);
    chatBtnView = null;
    maximizeBtnView.setOnClickListener(null);
    maximizeBtnView = null;
    closeChatView.setOnClickListener(null);
    closeChatView = null;
    chatYesView.setOnClickListener(null);
    chatYesView = null;
    chatNoView.setOnClickListener(null);
    chatNoView = null;
  }
}
