/*
 * Fills LoginPinFragment's view fields from the inflated layout. It attaches debounced click
 * listeners for open settings, the chat button, maximise chat, close chat, and the yes and no
 * answers of the close-chat prompt. The clicked views are held here so unbind can remove their
 * listeners. unbind also nulls every field it set, after clearing the target, so a binding is used
 * only once.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.goldenpie.devs.pincodeview.PinCodeView;
import com.zennelio.heishopbrazil.R;

/**
 * Binds LoginPinFragment's views and click handlers to the inflated dialogfragment_pin_login
 * layout, and releases them again through unbind.
 */
public class LoginPinFragment_ViewBinding implements Unbinder {
  private LoginPinFragment target;

  private View settingsView;

  private View chatBtnView;

  private View maximizeBtnView;

  private View closeChatView;

  private View chatYesView;

  private View chatNoView;

  /**
   * Every lookup is required: a missing id, or a view of the wrong class, throws at once with the
   * field or method name in the message. The layout and the fragment must therefore agree.
   */
  public LoginPinFragment_ViewBinding(final LoginPinFragment target, View source) {
    this.target = target;

    View view;
    target.loginPinTitle = Utils.findRequiredViewAsType(source, R.id.pin_title, "field 'loginPinTitle'", TextView.class);
    target.loginPinSubTitle = Utils.findRequiredViewAsType(source, R.id.pin_subtitle, "field 'loginPinSubTitle'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.mLoginPinCodeView = Utils.findRequiredViewAsType(source, R.id.pinView, "field 'mLoginPinCodeView'", PinCodeView.class);
    // One view serves as both the actionSettings field and a click target. It is found once, cast
    // to ImageView for the field, and kept untyped for the listener.
    view = Utils.findRequiredView(source, R.id.action_settings, "field 'actionSettings' and method 'onOpenSettings'");
    target.actionSettings = Utils.castView(view, R.id.action_settings, "field 'actionSettings'", ImageView.class);
    settingsView = view;
    // DebouncingOnClickListener passes on only the first of clicks that arrive together, so a
    // double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    chatBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setChatBtnClick();
      }
    });
    // These two views are fields only; no click on them is bound here.
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // The remaining four views are click targets only, with no field on the fragment, so only this
    // binding holds them.
    view = Utils.findRequiredView(source, R.id.maximize_btn, "method 'setMaxChatBtnClick'");
    maximizeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setMaxChatBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_chat, "method 'closeChat'");
    closeChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_yes, "method 'onActionCloseChatYes'");
    chatYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
    chatNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatNo();
      }
    });
  }

  @Override
  public void unbind() {
    LoginPinFragment target = this.target;
    // Unbinding twice throws, since the first call clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the fragment outlive its views without holding on to them.
    target.loginPinTitle = null;
    target.loginPinSubTitle = null;
    target.progressBar = null;
    target.mLoginPinCodeView = null;
    target.actionSettings = null;
    target.chatBtn = null;
    target.minimizeLayout = null;
    target.closePopupOverlay = null;

    settingsView.setOnClickListener(null);
    settingsView = null;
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
