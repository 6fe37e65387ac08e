/*
 * Connects HelpFragment's layout to its fields and click handlers. The constructor looks up each
 * required view by id, assigns three of them into the fragment and gives each clickable view a
 * debouncing listener that calls the matching handler. Every clickable view is also held in a
 * field here so that unbind can detach its listener later. unbind clears the fragment's bound
 * fields and all listeners, and it works once per binding.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class HelpFragment_ViewBinding implements Unbinder {
  /**
   * A null target marks the binding as already cleared; unbind relies on this to reject a second
   * call.
   */
  private HelpFragment target;

  /**
   * These View fields exist only so unbind can remove each listener; apart from chatBtn, the
   * fragment holds no reference to these views.
   */
  private View chatBtnView;

  private View maximizeBtnView;

  private View closeChatView;

  private View chatYesView;

  private View chatNoView;

  private View actionBackView;

  private View resetView;

  private View callView;

  private View emailView;

  public HelpFragment_ViewBinding(final HelpFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the inflated layout, and the description
    // string names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    // castView checks that the found view really is a LinearLayout before it is stored in the
    // fragment's field.
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    chatBtnView = view;
    // The debouncing listener ignores a click that arrives before the previous click has been
    // handled, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setChatBtnClick();
      }
    });
    // These two views only become fragment fields and get no listener, so no separate View field
    // is kept for them.
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // From here on the ids are click-only: each view is kept in this class and is never assigned
    // into the fragment.
    view = Utils.findRequiredView(source, R.id.maximize_btn, "method 'setMaxChatBtnClick'");
    maximizeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setMaxChatBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_chat, "method 'closeChat'");
    closeChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_yes, "method 'onActionCloseChatYes'");
    chatYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionCloseChatYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
    chatNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionCloseChatNo();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_back, "method 'onActionBack'");
    actionBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_reset, "method 'onResetPassword'");
    resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onResetPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_call, "method 'onCallCustomerService'");
    callView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCallCustomerService();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_email, "method 'onEmaiCustomerService'");
    emailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmaiCustomerService();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is nulled first, so a second unbind throws
    // instead of clearing everything twice.
    HelpFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's bound fields are cleared so it no longer refers to views of the layout that
    // is being torn down.
    target.chatBtn = null;
    target.minimizeLayout = null;
    target.closePopupOverlay = null;

    // Each listener is removed before its view reference is dropped, because every listener holds
    // the fragment through the final target parameter.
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
    actionBackView.setOnClickListener(null);
    actionBackView = null;
    resetView.setOnClickListener(null);
    resetView = null;
    callView.setOnClickListener(null);
    callView = null;
    emailView.setOnClickListener(null);
    emailView = null;
  }
}
